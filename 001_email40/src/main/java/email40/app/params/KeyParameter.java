/*
 * Holds a copy of key bytes, taken whole or from a slice, and returns that same internal array
 * from getKey.
 */
package email40.app.params;

import email40.app.transport.Listener;

/**
 * A secret key for a cipher or MAC.
 */
public final class KeyParameter implements Listener
{
    private byte[] key;

    public KeyParameter(byte[] key)
    {
        this(key, 0, key.length);
    }

    public KeyParameter(byte[] key, int off, int len)
    {
        this.key = new byte[len];
        System.arraycopy(key, off, this.key, 0, len);
    }

    public byte[] getKey()
    {
        return key;
    }
}
