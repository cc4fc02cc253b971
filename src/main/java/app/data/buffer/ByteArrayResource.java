/*
 * Wraps an existing byte array as a resource that reports the array's class and its length as the
 * size.
 */
package app.data.buffer;

import java.util.Objects;

import resource.DataResource;

public final class ByteArrayResource implements DataResource<byte[]> {

    public final byte[] data;

    public ByteArrayResource(byte[] data) {
        this.data = Objects.requireNonNull(data, "Argument must not be null");
    }

    @Override
    public final Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public final byte[] get() {
        return data;
    }

    @Override
    public final int getSize() {
        return data.length;
    }

    /**
     * The array is only referenced here, so recycling has nothing to release.
     */
    @Override
    public final void recycle() {
        // Do nothing.
    }
}
