package http;

import bytes.DataSource;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The body of an HTTP answer: its bytes and content type. It can be read as a stream, as text
 * (in the content type's charset, UTF-8 when none is given) or through a cached reader.
 */
public class ChatSync implements Closeable {

    private final ContentType contentType;
    private final byte[] content;
    /** the decoding reader built on first use by a converter, kept for later conversions */
    public ContentHolder reader;

    public ChatSync(ContentType contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content == null ? new byte[0] : content;
    }

    public ContentType contentType() {
        return contentType;
    }

    public DataSource source() {
        return () -> new ByteArrayInputStream(content);
    }

    public InputStream stream() {
        return source().inputStream();
    }

    public byte[] bytes() {
        return content.clone();
    }

    public String string() throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null && contentType.charset != null) {
            try {
                charset = Charset.forName(contentType.charset);
            } catch (IllegalArgumentException ignored) {
                // unknown charset: UTF-8
            }
        }
        return new String(content, charset);
    }

    @Override
    public void close() {
        ContentHolder r = reader;
        if (r != null) {
            r.close();
        }
    }

    /**
     * A reader that decodes the body's bytes in the given charset.
     */
    public static final class ContentHolder extends Reader {
        private final Reader delegate;

        public ContentHolder(DataSource source, Charset charset) {
            this.delegate = new InputStreamReader(source.inputStream(), charset);
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            return delegate.read(cbuf, off, len);
        }

        @Override
        public void close() {
            try {
                delegate.close();
            } catch (IOException ignored) {
                // a byte array cannot fail to close
            }
        }
    }
}
