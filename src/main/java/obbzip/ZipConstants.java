package obbzip;

/**
 * Locations and record layouts of OBB expansion files.
 */
public final class ZipConstants {
    /** Folder of the expansion files under external storage; the package name follows. */
    public static final String OBB_PATH = "/Android/obb/";

    static final int EOCD_SIGNATURE = 0x06054b50;
    static final int CENTRAL_SIGNATURE = 0x02014b50;
    static final int LOCAL_SIGNATURE = 0x04034b50;
    static final int EOCD_LENGTH = 22;
    static final int LOCAL_HEADER_LENGTH = 30;
    static final int METHOD_STORED = 0;
    static final int METHOD_DEFLATED = 8;
}
