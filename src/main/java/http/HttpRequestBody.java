package http;

import java.nio.charset.Charset;

import bytes.ByteSequence;
import internal.HttpDefaults;

/**
 * The body of a request: its content type and its bytes.
 */
public abstract class HttpRequestBody {

    public abstract ContentType contentType();

    public abstract byte[] bytes();

    /**
     * The text encoded with the media type's charset, UTF-8 when it names none.
     */
    public static HttpRequestBody create(HttpMediaType type, String content) {
        Charset charset = HttpDefaults.DEFAULT_CHARSET;
        if (type != null && type.charset != null) {
            charset = Charset.forName(type.charset);
        }
        return new BytesBody(type, new ByteSequence(content.getBytes(charset)));
    }
}
