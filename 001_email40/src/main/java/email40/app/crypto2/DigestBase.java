/*
 * Bytes fed through writeByte or write are counted and gathered into a 4-byte word, which goes to
 * the subclass's processBlock each time it fills. finish pads the input, passes the bit length to
 * processLength, then calls transform. flush clears only this class's count and word.
 */
package email40.app.crypto2;

import email40.app.transport.Link;

/**
 * Base of the MD4-family digests: input is gathered into 4-byte words for processBlock, and finish
 * appends the padding and the bit length.
 */
public abstract class DigestBase implements Link
{
    private byte[] word = new byte[4];
    private int wordOff;
    private long byteCount;

    public void writeByte(byte in)
    {
        word[wordOff++] = in;
        if (wordOff == word.length) {
            processBlock(word, 0);
            wordOff = 0;
        }
        byteCount++;
    }

    public void write(byte[] in, int off, int len)
    {
        while (len-- > 0) {
            writeByte(in[off++]);
        }
    }

    protected void finish()
    {
        // The length is taken before padding because writeByte counts the padding bytes too; for
        // example, 3 input bytes give 24.
        long bitLength = byteCount << 3;

        writeByte((byte) 128);
        // Zeros complete the current word so the length starts on a word boundary; after 3 bytes
        // plus 0x80 the word is already full, so no zero is added.
        while (wordOff != 0) {
            writeByte((byte) 0);
        }
        processLength(bitLength);
        transform();
    }

    public void flush()
    {
        byteCount = 0;
        wordOff = 0;
        for (int i = 0; i < word.length; i++) {
            word[i] = 0;
        }
    }

    protected abstract void processBlock(byte[] in, int off);

    protected abstract void processLength(long bitLength);

    protected abstract void transform();
}
