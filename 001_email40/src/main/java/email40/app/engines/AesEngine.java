package email40.app.engines;

import email40.app.params.KeyParameter;
import email40.app.transport.Listener;
import email40.app.transport.Transform;

import org.bouncycastle.crypto.engines.AESEngine;

/**
 * AES block cipher (16-byte blocks, 16/24/32-byte keys), run by Bouncy Castle's AESEngine.
 */
public final class AesEngine implements Transform
{
    private final AESEngine engine = new AESEngine();

    public final void setListener(boolean forEncryption, Listener params)
    {
        engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).getKey()));
    }

    public final int getState()
    {
        return engine.getBlockSize();
    }

    public final int transform(byte[] in, int inOff, byte[] out, int outOff)
    {
        return engine.processBlock(in, inOff, out, outOff);
    }

    public final void reset()
    {
        engine.reset();
    }
}
