/*
 * Abstract byte-array transform reached through a static instance; getInstance returns null until
 * instance is set.
 */
package email40.app.account3;

public abstract class Transformer {
    protected static Transformer instance = null;

    public static Transformer getInstance() {
        return instance;
    }

    public abstract byte[] transform(byte[] data, boolean flag);
}
