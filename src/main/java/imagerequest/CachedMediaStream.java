package imagerequest;

import java.io.InputStream;

/**
 * An empty stream handed back when a picture is not in the media cache. Readers test for it with
 * instanceof and then fetch the picture another way (e.g. AppData.getImageByName).
 */
public final class CachedMediaStream extends InputStream {

    @Override
    public int read() {
        return -1;
    }

    @Override
    public int available() {
        return 0;
    }
}
