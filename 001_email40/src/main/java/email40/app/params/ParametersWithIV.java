/*
 * Pairs inner cipher parameters with an IV: the constructor copies len bytes of iv from off into
 * its own array, while the inner parameters are kept by reference.
 */
package email40.app.params;

import email40.app.transport.Listener;

/**
 * Cipher parameters together with the initialisation vector of a chaining mode.
 */
public final class ParametersWithIV implements Listener
{
    private byte[] iv;
    private Listener parameters;

    public ParametersWithIV(Listener parameters, byte[] iv, int off, int len)
    {
        this.iv = new byte[len];
        this.parameters = parameters;
        System.arraycopy(iv, off, this.iv, 0, len);
    }

    public byte[] getIV()
    {
        return iv;
    }

    public Listener getParameters()
    {
        return parameters;
    }
}
