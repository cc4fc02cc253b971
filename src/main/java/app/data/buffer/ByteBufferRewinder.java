/*
 * Lets a ByteBuffer be read again from the start, and its nested factory builds one rewinder for
 * each buffer.
 */
package app.data.buffer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import rewind.Rewinder;

public final class ByteBufferRewinder implements Rewinder {

    public final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Only the position is reset, to 0. The limit is unchanged, and the same buffer object is
     * returned rather than a copy. Casting to Buffer calls the base-class method, so the code also
     * runs on runtimes where ByteBuffer does not override position.
     */
    @Override
    public final Object rewind() throws IOException {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    @Override
    public final void cleanup() {
        // Do nothing.
    }

    public static final class Factory implements Rewinder.Factory {
        @Override
        public final Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        /**
         * The data must be a ByteBuffer, otherwise the cast throws ClassCastException.
         */
        @Override
        public final Rewinder build(Object data) {
            return new ByteBufferRewinder((ByteBuffer) data);
        }
    }
}
