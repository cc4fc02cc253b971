package bytes;

import java.io.InputStream;

/**
 * Bytes that can be read once as a stream.
 */
public interface DataSource {
    InputStream inputStream();
}
