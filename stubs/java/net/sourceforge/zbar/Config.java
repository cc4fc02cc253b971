/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar, from me.dm7.barcodescanner:zbar), whose JNI
 * library exists for Android only. It keeps the members the app calls and decodes the camera
 * frame with ZXing (com.google.zxing:core) instead of the native scanner.
 */
package net.sourceforge.zbar;

/** Scanner setting names (values as in ZBar). */
public class Config {
    public static final int ENABLE = 0;
    public static final int ADD_CHECK = 1;
    public static final int EMIT_CHECK = 2;
    public static final int ASCII = 3;
    public static final int MIN_LEN = 0x20;
    public static final int MAX_LEN = 0x21;
    public static final int POSITION = 0x80;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
