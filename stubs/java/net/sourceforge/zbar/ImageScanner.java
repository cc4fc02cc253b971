/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar, from me.dm7.barcodescanner:zbar), whose JNI
 * library exists for Android only. It keeps the members the app calls and decodes the camera
 * frame with ZXing (com.google.zxing:core) instead of the native scanner.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Finds QR codes in grey (Y800, or the grey plane that starts an NV21 preview frame) images.
 * Density settings are accepted and kept; ZXing always reads the whole frame.
 */
public class ImageScanner {
    private final Map<Integer, Integer> config = new java.util.HashMap<>();
    private List<Symbol> results = Collections.emptyList();

    public void setConfig(int symbology, int config, int value) {
        this.config.put(config, value);
    }

    /** Scans the image; returns the number of codes found (0 or 1), readable with getResults(). */
    public int scanImage(Image image) {
        results = Collections.emptyList();
        byte[] data = image.getData();
        int width = image.getWidth();
        int height = image.getHeight();
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return 0;
        }
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(bitmap, hints);
            List<Symbol> found = new ArrayList<>(1);
            found.add(new Symbol(Symbol.QRCODE, result.getText()));
            results = found;
            return 1;
        } catch (ReaderException e) {
            return 0;
        }
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }
}
