/*
 * Values are stored boxed as Integer, and put returns that boxed value.
 */
package email40.app.message;

import java.util.Hashtable;

// Hashtable-backed map from keys to int values.
public class IntMap {
    private Hashtable values = new Hashtable();

    public final Object get(Object key) {
        return this.values.get(key);
    }

    public final Object put(Object key, int value) {
        Integer val = new Integer(value);
        this.values.put(key, val);
        return val;
    }

    public final int getIntOrDefault(Object key, int defaultValue) {
        // The cast holds because put is the only writer and stores only Integer; an absent key
        // yields the default.
        Integer result = (Integer)get(key);
        return result != null ? result.intValue() : defaultValue;
    }
}
