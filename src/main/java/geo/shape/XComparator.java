/*
 * Orders coordinates by X using Double.compareTo; both arguments must be Coordinate instances
 * whose X is not null.
 */
package geo.shape;

import java.util.Comparator;

public final class XComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return ((Coordinate) obj).getX().compareTo(((Coordinate) obj2).getX());
    }
}
