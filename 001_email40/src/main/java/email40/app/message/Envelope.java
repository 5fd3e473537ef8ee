/*
 * Immutable message record built only through static factories. Integer.MIN_VALUE marks every
 * field a factory leaves unset. ofKind and ofKindAndListener store their argument in intValue and
 * fix type at 1 or 2, while the value factories use their argument directly as type.
 */
package email40.app.message;

public final class Envelope {
    public final Object payload;
    /**
     * mode is the only non-final field, so it can be changed after construction.
     */
    public int mode;
    public final int count;
    public final IntMap listener;
    public final int type;
    public final int intValue;
    public final int flags;

    private Envelope(int type, int intValue, IntMap listener, int flags, int count, int mode, Object payload) {
        this.type = type;
        this.intValue = intValue;
        this.listener = listener;
        this.flags = flags;
        this.count = count;
        this.mode = mode;
        this.payload = payload;
    }

    public static Envelope ofKind(int type) {
        // The parameter named type goes into intValue, and the type field is set to 1.
        return new Envelope(1, type, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, null);
    }

    public static Envelope ofKindAndListener(int type, IntMap listener) {
        return new Envelope(2, type, listener, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, null);
    }

    public static Envelope ofValue(int type, int count, Object payload) {
        return new Envelope(type, Integer.MIN_VALUE, null, Integer.MIN_VALUE, count, Integer.MIN_VALUE, payload);
    }

    public static Envelope ofValueWithMode(int mode, int type, int count, Object payload) {
        return new Envelope(type, Integer.MIN_VALUE, null, Integer.MIN_VALUE, count, mode, payload);
    }

    public static Envelope ofFullValue(int mode, int type, int count, Object payload, int flags) {
        return new Envelope(type, Integer.MIN_VALUE, null, flags, count, mode, payload);
    }

    public static Envelope ofValueOnly(int value) {
        // Gives an envelope whose type is the value, with count and mode unset and a null payload.
        return ofValue(value, Integer.MIN_VALUE, null);
    }

    public final String toString() {
        return super.toString();
    }
}
