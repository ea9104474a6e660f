/**
 * Hash map from int keys to objects, using chained buckets. A key's bucket is the key with its
 * sign bit cleared, modulo the table length, and each node stores the key itself. put grows the
 * table to 2n+1 buckets once the entry count reaches three quarters of capacity. Only remove is
 * synchronized.
 */
public class IntHashMap {

    public IntHashMap(int initialCapacity) {
        // Keeping at least one bucket keeps the modulo defined. Capacity 1 gives threshold 0, so
        // the first new key triggers a rehash to 3 buckets.
        final int capacity = Math.max(1, initialCapacity);
        buckets = new Node[capacity];
        threshold = (capacity * 3) >> 2;
    }

    public Object get(int key) {
        for (Node entry = buckets[(key & 0x7fffffff) % buckets.length]; entry != null;
                 entry = entry.next) {
            if (entry.hash == key) {
                return entry.value;
            }
        }

        return null;
    }

    private void rehash() {
        final int oldCapacity = buckets.length;
        final Node[] oldBuckets = buckets;
        final int newCapacity = oldCapacity * 2 + 1;
        final Node[] newBuckets = new Node[newCapacity];
        threshold = (newCapacity * 3) >> 2;
        buckets = newBuckets;

        // Each node is relinked at the head of its new bucket, which reverses chain order and
        // allocates no new nodes.
        for (int i = oldCapacity; i-- > 0;) {
            for (Node old = oldBuckets[i]; old != null;) {
                Node entry = old;
                old = old.next;

                int index = (entry.hash & 0x7fffffff) % newCapacity;
                entry.next = newBuckets[index];
                newBuckets[index] = entry;
            }
        }
    }

    public Object put(int key, Object value) {
        // if key already exists, return the old value
        final Node[] buckets = this.buckets;
        int index = (key & 0x7fffffff) % buckets.length;

        for (Node entry = buckets[index]; entry != null; entry = entry.next) {
            if (entry.hash == key) {
                final Object oldValue = entry.value;
                entry.value = value;

                return oldValue;
            }
        }

        // Insert
        if (count >= threshold) {
            // Rehash if necessary
            rehash();

            // Growth is checked only for a new key, so replacing an existing value never rehashes.
            // The retry recomputes the index, because the local buckets and index still refer to
            // the old table.
            return put(key, value);
        }

        Node entry = new Node();
        entry.hash = key;
        entry.value = value;

        entry.next = buckets[index];
        buckets[index] = entry;
        ++count;

        return null;
    }

    public synchronized Object remove(int key) {
        final Node[] buckets = this.buckets;
        final int index = (key & 0x7fffffff) % buckets.length;

        Node prev = null;

        // Unlinks the first node with the key. A null return means either that the key is absent
        // or that the stored value was null.
        for (Node entry = buckets[index]; entry != null; prev = entry, entry = entry.next) {
            if (entry.hash != key) {
                continue;
            }

            if (prev != null) {
                prev.next = entry.next;
            } else {
                buckets[index] = entry.next;
            }

            --count;

            return entry.value;
        }

        return null;
    }

    private Node[] buckets;

    private int count;

    private int threshold;

    // one chained bucket entry
    private static class Node {

        int hash;

        Object value;

        Node next;
    }
}
