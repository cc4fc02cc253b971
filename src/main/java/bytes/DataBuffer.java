package bytes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A growable byte buffer: bytes are written at the end and read from the front.
 */
public final class DataBuffer implements DataSource {
    private byte[] data = new byte[256];
    private int start;
    private int end;

    public synchronized void write(byte[] bytes, int offset, int length) {
        if (end + length > data.length) {
            int size = end - start;
            byte[] grown = new byte[Math.max(data.length * 2, size + length)];
            System.arraycopy(data, start, grown, 0, size);
            data = grown;
            start = 0;
            end = size;
        }
        System.arraycopy(bytes, offset, data, end, length);
        end += length;
    }

    public synchronized long size() {
        return end - start;
    }

    /**
     * Removes and returns all bytes held.
     */
    public synchronized ByteSequence readByteSequence() {
        ByteSequence sequence = new ByteSequence(Arrays.copyOfRange(data, start, end));
        start = 0;
        end = 0;
        return sequence;
    }

    /**
     * A stream over the bytes held now; the buffer is emptied.
     */
    @Override
    public InputStream inputStream() {
        return new ByteArrayInputStream(readByteSequence().toByteArray());
    }
}
