package email40.app.contacts;

import java.util.Hashtable;

/**
 * Maps one short to another; an unknown key gives -1.
 */
public final class ShortIndex {
    private final Hashtable map = new Hashtable();

    public final void put(short key, short value) {
        map.put(new Short(key), new Short(value));
    }

    public final short get(short key) {
        Short value = (Short) map.get(new Short(key));
        return value != null ? value.shortValue() : (short) -1;
    }
}
