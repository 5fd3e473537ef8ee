/*
 * Computes an HMAC with Bouncy Castle's HMac over a digest supplied as a Link, which an anonymous
 * Digest adapter drives through its methods. Call init with a key before update, then doFinal to
 * write the MAC.
 */
package email40.app.macs;

import email40.app.params.KeyParameter;
import email40.app.transport.Link;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.macs.HMac;

/**
 * HMAC over one of the client's digests, computed by Bouncy Castle's HMac.
 */
public final class Hmac
{
    private final HMac mac;

    public Hmac(final Link digest)
    {
        mac = new HMac(new Digest() {
            // The adapter is not an ExtendedDigest, so HMac finds the block length by this name
            // and throws on a name it does not know.
            public String getAlgorithmName() { return digest.getAddress(); }
            public int getDigestSize() { return digest.available(); }
            public void update(byte in) { digest.writeByte(in); }
            public void update(byte[] in, int off, int len) { digest.write(in, off, len); }
            public int doFinal(byte[] out, int off) { return digest.read(out, off); }
            public void reset() { digest.flush(); }
        });
    }

    public void init(KeyParameter key)
    {
        // The client's key bytes are wrapped in Bouncy Castle's own KeyParameter type, which HMac
        // requires.
        mac.init(new org.bouncycastle.crypto.params.KeyParameter(key.getKey()));
    }

    public int getMacSize()
    {
        return mac.getMacSize();
    }

    public void update(byte[] in, int off, int len)
    {
        mac.update(in, off, len);
    }

    public int doFinal(byte[] out, int off)
    {
        return mac.doFinal(out, off);
    }

    public void reset()
    {
        mac.reset();
    }
}
