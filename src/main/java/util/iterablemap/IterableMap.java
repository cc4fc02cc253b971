/*
 * Keeps key-value entries in a doubly linked list in insertion order, tracking head, tail and a
 * size count. Base lookups scan from the head and compare keys with equals. putIfAbsent appends
 * only keys that are new, and remove unlinks a node. Live iterators are registered in a weak map
 * and notified of each removal before the node is unlinked, so they can move off it; because the
 * keys are weak, abandoned iterators can be garbage collected. Equality and text output follow
 * insertion order.
 */
package util.iterablemap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class IterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

    /**
     * Only the keys matter; every iterator is stored with the value false.
     */
    public WeakHashMap<RemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    public Node2<K, V> head;
    public Node2<K, V> tail;
    /**
     * Incremented by append and decremented by a successful remove.
     */
    public int size = 0;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IterableMap)) {
            return false;
        }
        IterableMap<K, V> collection = (IterableMap<K, V>) obj;
        // Maps of different sizes cannot match, so the element-by-element walk is skipped.
        if (this.size != collection.size) {
            return false;
        }
        // compare two by two to the end of the sequence
        Iterator<Map.Entry<K, V>> it1 = iterator();
        Iterator<Map.Entry<K, V>> it2 = collection.iterator();
        while (it1.hasNext() && it2.hasNext()) {
            Map.Entry<K, V> left = it1.next();
            Object right = it2.next();
            // Node2.equals calls equals on this side's key and value, so both must be non-null; an
            // entry on the other side matches only if it is also a Node2.
            if ((left == null && right != null) || (left != null && !left.equals(right))) {
                return false;
            }
        }

        // Leftover elements on either side mean the sequences differ in length.
        return !(it1.hasNext() || it2.hasNext());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        // For example, entries a=1 then b=2 give "[a=1, b=2]", and an empty map gives "[]".
        for (Iterator<Map.Entry<K, V>> it = iterator(); it.hasNext(); ) {
            Map.Entry<K, V> entry = it.next();
            sb.append(entry.toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Append node to the tail
     *
     * @param key   is key
     * @param value is value
     */
    public final Node2<K, V> append(K key, V value) {
        Node2<K, V> n = new Node2<>(key, value);
        size++;
        // On an empty list the new node becomes both head and tail; otherwise it is linked after
        // the old tail.
        if (tail == null) {
            head = n;
        } else {
            tail.next = n;
            n.prev = tail;
        }
        tail = n;
        return n;
    }

    public Node2<K, V> find(K key) {
        // Linear scan from the head that returns the first node whose stored key equals the
        // argument, or null if none does.
        Node2<K, V> n = head;
        while (n != null) {
            if (n.key.equals(key)) {
                return n;
            }
            n = n.next;
        }
        return null;
    }

    /**
     * <p>Create a new instance of supported {@link Iterator}.</p>
     *
     * <p>Taken approach supports removing current element from backed collection.</p>
     *
     * <p>Nodes appended to the backed collection while iterating are visited as well.</p>
     *
     * @return supported iterator
     */
    public final SupportRemoveIterator supportedIterator() {
        SupportRemoveIterator it = new SupportRemoveIterator();
        // Registered so that remove can step the iterator back when its current node is unlinked.
        iterators.put(it, false);
        return it;
    }

    @Override
    public final int hashCode() {
        // Sums the entry hashes (each key hash XOR value hash), so the result does not depend on
        // order; overflow wraps around.
        int hash = 0;
        for (Iterator<Map.Entry<K, V>> it = iterator(); it.hasNext(); ) {
            hash += it.next().hashCode();
        }
        return hash;
    }

    /**
     * @return an iterator over linked elements by insert order
     */
    @Override
    public final Iterator<Map.Entry<K, V>> iterator() {
        // Captures the current head and tail, so nodes appended later are not visited. An empty
        // map yields an iterator with no elements. Registration lets remove shift the captured
        // bounds.
        AscendingIterator<K, V> it = new AscendingIterator<>(head, tail);
        iterators.put(it, false);
        return it;
    }

    /**
     * insert node only if no node with the key exists
     *
     * @param key   is node key
     * @param value is node value
     * @return value of the existing node, or {@code null} if the node was inserted
     */
    public V putIfAbsent(K key, V value) {
        // An existing value is returned and kept. A new key is appended at the tail and null is
        // returned, so a stored null value looks the same as a fresh insertion.
        Node2<K, V> n = find(key);
        if (n != null) {
            return n.value;
        }
        append(key, value);
        return null;
    }

    /**
     * @param key key of the node to remove
     * @return value of removed node
     */
    public V remove(K key) {
        Node2<K, V> n = find(key);
        // An unknown key returns null and leaves the size and links untouched.
        if (n == null) {
            return null;
        }
        size--;
        // Listeners run while the node still holds its prev and next links, because iterators step
        // to those neighbours.
        if (!iterators.isEmpty()) {
            Set<RemovalListener<K, V>> listeners = iterators.keySet();
            for (RemovalListener<K, V> it : listeners) {
                it.onRemoved(n);
            }
        }

        Node2<K, V> p = n.prev;
        Node2<K, V> f = n.next;
        // Removing the head moves head to the next node, and removing the tail moves tail to the
        // previous node; removing the only node empties both.
        if (p != null) {
            p.next = f;
        } else {
            head = f;
        }
        if (n.next != null) {
            n.next.prev = p;
        } else {
            tail = p;
        }
        // Clearing the removed node's links detaches it from the list.
        n.next = null;
        n.prev = null;
        return n.value;
    }

    /*------------------------------------------------------------
        Internal classes
    ------------------------------------------------------------*/

    public interface RemovalListener<K, V> {
        void onRemoved(Node2<K, V> node);
    }

    /**
     * Entry that also serves as a list node. setValue throws, so a value changes only by removing
     * the key and adding it again.
     */
    public static final class Node2<K, V> implements Map.Entry<K, V> {
        public final K key;
        public final V value;
        public Node2<K, V> prev;
        public Node2<K, V> next;

        public Node2(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public final K getKey() {
            return key;
        }

        @Override
        public final V getValue() {
            return value;
        }

        @Override
        public final V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public final boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Node2)) {
                return false;
            }
            Node2<?, ?> node = (Node2<?, ?>) o;
            return key.equals(node.key) && value.equals(node.value);
        }

        @Override
        public final int hashCode() {
            // Key hash XOR value hash; both must be non-null.
            return (key.hashCode()) ^ value.hashCode();
        }

        @Override
        public final String toString() {
            return key + "=" + value;
        }
    }

    /**
     * Walks from a start node to an end node inclusive, in the direction given by stepForward.
     * cursor is the next node to return, and last is the end node.
     */
    public abstract static class BaseIterator<K, V> implements Iterator, RemovalListener<K, V> {

        public Node2<K, V> last;
        public Node2<K, V> cursor;

        public BaseIterator(Node2<K, V> start, Node2<K, V> end) {
            last = end;
            cursor = start;
        }

        // neighbours of a node in the iteration direction
        public abstract Node2<K, V> stepBack(Node2<K, V> node);

        public abstract Node2<K, V> stepForward(Node2<K, V> node);

        @Override
        public final boolean hasNext() {
            return cursor != null;
        }

        @Override
        public final Object next() {
            Node2<K, V> val = cursor;
            // After the end node is returned, or when there is no end, iteration stops. With a, b,
            // c and end c, next returns a, then b, then c, and then hasNext is false.
            if (val == last || last == null) {
                cursor = null;
            } else {
                cursor = stepForward(val);
            }
            return val;
        }

        /**
         * Keeps cursor and last on live nodes. With a, b, c, cursor b and last c, removing c moves
         * last back to b; removing b next clears both, so iteration ends.
         */
        @Override
        public final void onRemoved(Node2<K, V> node) {
            if (last == node && node == cursor) {
                last = cursor = null;
            }
            if (last == node) {
                last = stepBack(last);
            }
            if (cursor == node) {
                // The removed current node is skipped by stepping forward, unless it was the end
                // node.
                cursor = cursor == last || last == null ? null : stepForward(cursor);
            }
        }

    }

    public static final class AscendingIterator<K, V> extends BaseIterator<K, V> {

        public AscendingIterator(Node2<K, V> start, Node2<K, V> end) {
            super(start, end);
        }

        @Override
        public final Node2<K, V> stepBack(Node2<K, V> node) {
            return node.prev;
        }

        @Override
        public final Node2<K, V> stepForward(Node2<K, V> node) {
            return node.next;
        }

    }

    /**
     * Mirror of the ascending iterator: forward is prev and back is next, so it walks from start
     * toward the head.
     */
    public static final class DescendingIterator<K, V> extends BaseIterator<K, V> {

        public DescendingIterator(Node2<K, V> start, Node2<K, V> end) {
            super(start, end);
        }

        @Override
        public final Node2<K, V> stepBack(Node2<K, V> node) {
            return node.next;
        }

        @Override
        public final Node2<K, V> stepForward(Node2<K, V> node) {
            return node.prev;
        }

    }

    /**
     * Follows live links instead of captured bounds, so nodes appended during iteration are still
     * visited. cursor is the last returned node, and beforeStart means the next call starts at
     * head.
     */
    public final class SupportRemoveIterator implements Iterator, RemovalListener<K, V> {

        public Node2<K, V> cursor;
        public boolean beforeStart = true;

        @Override
        public final boolean hasNext() {
            if (beforeStart) {
                // not started yet (or every visited node was removed): start from the head
                return head != null;
            }
            // Another element exists only if the last returned node still has a successor.
            return cursor != null && cursor.next != null;
        }

        @Override
        public final Object next() {
            Node2<K, V> node = null;
            if (beforeStart) {
                node = head;
                beforeStart = false;
            } else if (cursor != null) {
                node = cursor.next;
            }
            return cursor = node;
        }

        @Override
        public final void onRemoved(Node2<K, V> node) {
            if (node == cursor) {
                // When the returned node is removed, cursor steps back to its predecessor so the
                // next call resumes after it. With a, b, c, cursor b and b removed, cursor becomes
                // a and next returns c. Removing the head restores the before-start state, so
                // iteration restarts at the new head.
                beforeStart = (cursor = cursor.prev) == null;
            }
        }
    }

}
