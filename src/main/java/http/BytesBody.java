/*
 * Request body whose bytes come from a ByteSequence and whose content type is fixed at
 * construction; bytes() asks the sequence for an array each time it is called.
 */
package http;

import bytes.ByteSequence;

/**
 * A request body of fixed bytes.
 */
public final class BytesBody extends HttpRequestBody {
    public final ContentType contentType;
    public final ByteSequence content;

    public BytesBody(ContentType contentType, ByteSequence content) {
        this.contentType = contentType;
        this.content = content;
    }

    @Override
    public ContentType contentType() {
        return contentType;
    }

    @Override
    public byte[] bytes() {
        return content.toByteArray();
    }
}
