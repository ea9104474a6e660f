/**
 * Hash map with int keys, a J2ME substitute for java.util.Map.
 */
public class IntMap {

    /**
     * Separate chaining: each bucket heads a singly linked list of entries whose masked key,
     * modulo the table length, lands there.
     */
    private HashEntry[] buckets;

    private int count;

    /**
     * Three quarters of the capacity; put grows the table when count has reached it before adding
     * a new key.
     */
    private int threshold;

    public IntMap(int size) {
        // A size below 1 becomes 1, so the modulo in put and remove never divides by zero.
        size = Math.max(1, size);
        buckets = new HashEntry[size];
        threshold = (size * 3) >> 2;
    }

    private void rehash() {
        int oldCapacity = buckets.length;
        HashEntry[] oldMap = buckets;

        // Grows to 2n+1, e.g. 11 becomes 23 with threshold 23*3>>2 = 17.
        int newCapacity = (oldCapacity * 2) + 1;
        HashEntry[] newMap = new HashEntry[newCapacity];
        threshold = (newCapacity * 3) >> 2;
        buckets = newMap;

        int i = oldCapacity;
        while (i-- > 0) {
        	HashEntry old = oldMap[i];
        	while (old != null) {
        		HashEntry e = old;
        		old = old.next;

        		// Entries are pushed onto the head of their new chain, so order within a chain may
        		// reverse.
        		int index = (e.key & 0x7FFFFFFF) % newCapacity;
        		e.next = newMap[index];
        		newMap[index] = e;
        	}
        }
    }

    /** @return the previous value for the key, or null. */
    public Object put(int key, Object value) {
        HashEntry[] tab = buckets;
        int index = (key & 0x7FFFFFFF) % tab.length;
        for (HashEntry e = tab[index]; e != null; e = e.next) {
        	if (e.key == key) {
        		Object old = e.value;
        		e.value = value;
        		return old;
        	}
        }

        // Only reached for a new key, so replacing a value never grows the table; the recursive
        // call is needed because tab and index refer to the old array.
        if (count >= threshold) {
            // Rehash the table if the threshold is
            // exceeded
            rehash();
            return put(key, value);
        }

        HashEntry e = new HashEntry();
        e.key = key;
        e.value = value;
        e.next = tab[index];
        tab[index] = e;
        ++count;

        return null;
    }

    /** @return {@link Object} removed. */
    public synchronized Object remove(int key) {
    	HashEntry[] tab = buckets;
    	int index = (key & 0x7FFFFFFF) % tab.length;
    	HashEntry e = tab[index];
    	// prev trails e so the match can be unlinked from the bucket head or from mid-chain.
    	for (HashEntry prev = null; e != null; prev = e, e = e.next) {
    		if (e.key == key) {
    			if (prev != null)
    				prev.next = e.next;
    			else
    				tab[index] = e.next;

    			--count;
    			return e.value;
    		}
    	}
    	return null;
    }

}
