/*
 * Adapts Bouncy Castle's MD5 to the Link calls: writeByte and write feed bytes, available gives
 * the 16-byte digest size, and read emits the hash.
 */
package email40.app.crypto2;

import email40.app.transport.Link;

/**
 * MD5 digest (16-byte result), computed by Bouncy Castle's MD5Digest.
 */
public final class MD5Digest implements Link
{
    private final org.bouncycastle.crypto.digests.MD5Digest md5 = new org.bouncycastle.crypto.digests.MD5Digest();

    public final String getAddress()
    {
        return md5.getAlgorithmName();
    }

    public final int available()
    {
        return md5.getDigestSize();
    }

    public final void writeByte(byte in)
    {
        md5.update(in);
    }

    public final void write(byte[] in, int off, int len)
    {
        md5.update(in, off, len);
    }

    public final int read(byte[] out, int off)
    {
        // doFinal writes 16 bytes at off, returns that count, and resets the digest for the next
        // message.
        return md5.doFinal(out, off);
    }

    public final void flush()
    {
        md5.reset();
    }
}
