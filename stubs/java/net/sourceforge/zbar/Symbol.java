/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar, from me.dm7.barcodescanner:zbar), whose JNI
 * library exists for Android only. It keeps the members the app calls and decodes the camera
 * frame with ZXing (com.google.zxing:core) instead of the native scanner.
 */
package net.sourceforge.zbar;

/** One decoded code. */
public class Symbol {
    public static final int QRCODE = 64;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
