/*
 * Adapts a DataBuffer to OutputStream: a single byte is wrapped in a one-byte array, and both
 * write forms append at the buffer's end.
 */
package bytes;

import java.io.OutputStream;

/**
 * Writes into a DataBuffer.
 */
public final class BufferOutputStream extends OutputStream {
    public final DataBuffer buffer;

    public BufferOutputStream(DataBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(int b) {
        buffer.write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        buffer.write(bytes, offset, length);
    }
}
