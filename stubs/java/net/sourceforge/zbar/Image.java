/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar, from me.dm7.barcodescanner:zbar), whose JNI
 * library exists for Android only. It keeps the members the app calls and decodes the camera
 * frame with ZXing (com.google.zxing:core) instead of the native scanner.
 */
package net.sourceforge.zbar;

/** A camera frame: width, height, pixel format ("Y800" = 8-bit grey, NV21 frames start so) and bytes. */
public class Image {
    private int width;
    private int height;
    private String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFormat() {
        return format;
    }
}
