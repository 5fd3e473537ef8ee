/*
 * Adapts a Bouncy Castle block cipher to the Transform calls: setListener initialises it with a
 * key and a direction, then transform encrypts or decrypts one block per call.
 */
package email40.app.engines;

import email40.app.params.KeyParameter;
import email40.app.transport.Listener;
import email40.app.transport.Transform;

import org.bouncycastle.crypto.BlockCipher;

/**
 * A block cipher run by a Bouncy Castle engine.
 */
abstract class BlockEngine implements Transform
{
    private final BlockCipher engine;

    BlockEngine(BlockCipher engine)
    {
        this.engine = engine;
    }

    public final void setListener(boolean forEncryption, Listener params)
    {
        // The listener must be a KeyParameter, or the cast throws, and only its raw key bytes are
        // passed on.
        engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).getKey()));
    }

    /**
     * Reports the block size, which is 16 for AES and 8 for Triple DES.
     */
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
