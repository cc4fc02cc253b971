package rewind;

import java.io.IOException;

/**
 * Puts data back at its start so it can be read again, and frees it when done.
 */
public interface Rewinder {
    Object rewind() throws IOException;

    void cleanup();

    /**
     * Builds a rewinder for data of one class.
     */
    interface Factory {
        Rewinder build(Object data);

        Class<?> getDataClass();
    }
}
