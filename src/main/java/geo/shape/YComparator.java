/*
 * Orders coordinates by Y using Double.compareTo; both arguments must be Coordinate instances
 * whose Y is not null.
 */
package geo.shape;

import java.util.Comparator;

public final class YComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return ((Coordinate) obj).getY().compareTo(((Coordinate) obj2).getY());
    }
}
