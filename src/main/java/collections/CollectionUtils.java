package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorting helpers.
 */
public final class CollectionUtils {

    /**
     * Sorts the list in place; equal elements keep their order.
     */
    public static <T> void sortWith(List<T> list, Comparator<? super T> comparator) {
        if (list.size() > 1) {
            Collections.sort(list, comparator);
        }
    }

    /**
     * A new sorted list of the elements; the collection is left as it is.
     */
    public static <T> List<T> sorted(Collection<T> collection, Comparator<? super T> comparator) {
        List<T> list = new ArrayList<>(collection);
        sortWith(list, comparator);
        return list;
    }
}
