/*
 * Holds a string-keyed map behind an unmodifiable view, or an empty map when built with no
 * argument; the view still shows later changes to the wrapped map.
 */
package app.util;

import java.util.Collections;
import java.util.Map;

public final class ReadOnlyMap {
    public final Map<String, Object> map;

    public ReadOnlyMap() {
        this.map = Collections.unmodifiableMap(Collections.emptyMap());
    }

    public ReadOnlyMap(Map<String, Object> map) {
        this.map = Collections.unmodifiableMap(map);
    }
}
