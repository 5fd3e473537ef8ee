/*
 * Bounded key-value cache that drops the key at the front of the keys Vector when full, with the
 * values held in a Hashtable. Mode 0 moves a key to the end whenever it is put or read, giving
 * least-recently-used eviction; mode 1 keeps first-insertion order. put, remove, clear and touch
 * all synchronize on the keys Vector. The state (capacity, mode, keys, map) is written after a
 * leading type marker that read checks before loading.
 */
package email40.app.account3;

import email40.app.factory.ObjectFactory;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LruTableCache implements Record, ObjectFactory {
    private int mode;
    private int capacity;
    private Vector keys;
    private Hashtable map;
    private static String[] typeNames = {"LruTableCache3484"};
    private final boolean strict;

    // Constructor for Record deserialization
    private LruTableCache() {
        // keys and map stay null until read fills them, and put, get and clear dereference both.
        mode = 0;
        capacity = 0;
        keys = null;
        map = null;
        strict = false;
    }

    public LruTableCache(int initialCapacity, int capacity) {
        mode = 0;
        this.capacity = capacity;
        keys = new Vector(initialCapacity);
        map = new Hashtable(initialCapacity);
        strict = false;
    }

    public LruTableCache(int initialCapacity, int capacity, int mode) {
        this.mode = mode;
        this.capacity = capacity;
        keys = new Vector(initialCapacity);
        map = new Hashtable(initialCapacity);
        strict = false;
        // Only modes 0 and 1 are accepted; the two-argument constructor sets mode 0 without this
        // check.
        if(mode != 0 && mode != 1) {
            throw new RuntimeException();
        }
    }

    /**
     * Starts the Vector and Hashtable at half the capacity; for example capacity 10 gives an
     * initial size of 5.
     */
    public LruTableCache(int capacity) {
        this(capacity / 2, capacity);
    }

    public final Object put(Object k, Object v) {
        return this.put(k, v, false);
    }

    public final Object putAndEvict(Object k, Object v) {
        return this.put(k, v, true);
    }

    /**
     * With evict true, returns the value pushed out (null if none); otherwise returns the key's
     * previous value. map.get runs under the keys lock.
     */
    private Object put(Object k, Object v, boolean evict) {
        Object oldValue;
        boolean contains;
        Object removedValue = null;
        synchronized(this.keys) {
            oldValue = this.map.get(k);
            // A Hashtable cannot hold null values, so a non-null previous value means the key is
            // already present.
            contains = oldValue != null;
            if(contains && this.mode == 0) {
                this.keys.removeElement(k);
            }
            // Eviction happens only for a new key once size reaches capacity, removing the front
            // key; e.g. capacity 2, keys [a, b], putting c drops a and leaves [b, c]. Capacity
            // must be at least 1, since on an empty Vector elementAt(0) throws
            // ArrayIndexOutOfBoundsException.
            if(this.keys.size() >= this.capacity && !contains) {
                // 当前的Keys已满
                Object removedKey = this.keys.elementAt(0);
                this.keys.removeElementAt(0);
                if(removedKey != null) {
                    removedValue = this.map.remove(removedKey);
                    // 删除旧的记录
                    if(!evict) {
                        // 不需要返回旧的记录
                        removedValue = null;
                    }
                }
            }
            // Depending on mode, insert new entry
            if(this.mode == 0) {
                // LRU mode
                this.keys.addElement(k);
                this.map.put(k, v);
            }
            else if(this.mode == 1) {
                // FIFO mode
                if(!this.containsKey(k)) {
                    // An existing key keeps its place in keys, so in FIFO mode updating a value
                    // never delays its eviction.
                    this.keys.addElement(k);
                }
                this.map.put(k, v);
            }

        }
        if(evict) {
            return removedValue;
        }
        return oldValue;
    }

    public final Object get(Object k) {
        Object v = null;
        if(this.mode == 0) {
            // touch also moves the key to the end, so a read refreshes its position; a key absent
            // from keys returns null.
            if(this.touch(k)) {
                v = this.map.get(k);
            }
        }
        else if(this.mode == 1) {
            v = this.map.get(k);
        }
        return v;
    }

    public final int size() {
        synchronized(this.keys) {
            if(this.keys == null) {
                return 0;
            }
            return this.keys.size();
        }
    }

    public final Object remove(Object k) {
        Object v = null;
        synchronized(this.keys) {
            v = this.map.remove(k);
            this.keys.removeElement(k);
        }
        return v;
    }

    public final void clear() {
        synchronized(this.keys) {
            this.keys.removeAllElements();
            this.map.clear();
        }
    }

    /**
     * Only mode 0 reorders; in mode 1 this always returns false.
     */
    public final boolean touch(Object k) {
        boolean success = false;
        synchronized(this.keys) {
            if(this.mode == 0) {
                // Move key to end of list (LRU)
                if(this.keys.removeElement(k)) {
                    this.keys.addElement(k);
                    success = true;
                }
            }
        }
        return success;
    }

    public final String getTypeName() {
        return typeNames[0];
    }

    public final Record create(String typeName, DataReader r) throws IOException {
        Record v = null;
        if(typeNames[0].equals(typeName)) {
            v = new LruTableCache();
            ((Record)v).read(r);
        }
        return (Record)(Object)v;
    }

    public final String[] getNames() {
        return typeNames;
    }

    public final void read(DataReader r) throws IOException {
        int type = r.readInt();
        // Fields are loaded only when the leading marker equals the one write emits; otherwise the
        // instance keeps its null keys and map.
        if(type == 3484) {
            this.capacity = r.readInt();
            this.mode = r.readInt();
            this.keys = (Vector)r.readObject();
            this.map = (Hashtable)r.readObject();
        }
    }

    public final void write(ObjectWriter w) throws IOException {
        w.writeInt(3484);
        // Type ID
        w.writeInt(this.capacity);
        // 本类中自定义的最大存储的个数
        w.writeInt(this.mode);
        // 存储记录的模式,标记新数据的存储方式
        ObjectWriter w2 = w;
        w.writeObject(this.keys);
        // 存储的列表，和map一样维护了记录的个数
        w2.writeObject(this.map);
    }

    public final Enumeration keyEnumeration() {
        Enumeration v = this.keys.elements();
        return v;
    }

    public final Enumeration valueEnumeration() {
        Enumeration v = this.map.elements();
        return v;
    }

    public final boolean containsKey(Object k) {
        boolean contains = this.map.containsKey(k);
        return contains;
    }
}
