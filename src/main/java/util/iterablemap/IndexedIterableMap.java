/*
 * Adds a hash index from key to node on top of the insertion-ordered linked map. Lookups, contains
 * and putIfAbsent then skip the list scan, and putIfAbsent and remove keep the list and the index
 * in step.
 */
package util.iterablemap;

import java.util.HashMap;

public final class IndexedIterableMap<K, V> extends IterableMap<K, V> {

    public HashMap<K, Node2<K, V>> index = new HashMap<>();

    @Override
    public final Node2<K, V> find(K key) {
        return index.get(key);
    }

    public final boolean contains(K key) {
        return index.containsKey(key);
    }

    @Override
    public final V putIfAbsent(K key, V value) {
        Node2<K, V> n = find(key);
        if (n != null) {
            return n.value;
        } else {
            index.put(key, this.append(key, value));
            return null;
        }
    }

    @Override
    public final V remove(K key) {
        // The base remove finds the node through find, which here reads the index, so the index
        // entry must stay until the node has been unlinked.
        V value = super.remove(key);
        index.remove(key);
        return value;
    }

}
