/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar, from me.dm7.barcodescanner:zbar), whose JNI
 * library exists for Android only. It keeps the members the app calls and decodes the camera
 * frame with ZXing (com.google.zxing:core) instead of the native scanner.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The codes found in the last scanned image. */
public class SymbolSet implements Iterable<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = new ArrayList<>(symbols);
    }

    public int size() {
        return symbols.size();
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
