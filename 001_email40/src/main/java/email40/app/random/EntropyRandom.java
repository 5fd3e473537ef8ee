package email40.app.random;

import email40.app.crypto2.Sha1Digest;
import email40.app.entropy.SeededRandom;

import java.util.Random;

/**
 * Output comes only from the SeededRandom generator; Random's own seed state is never consulted.
 */
public final class EntropyRandom
    extends Random
{
    private SeededRandom generator;

    // an instance is created and discarded when the class is loaded
    static {
        new EntropyRandom(new SeededRandom(new Sha1Digest()));
    }

    public EntropyRandom()
    {
        // super(0L) calls setSeed(0) before generator is assigned; the zero check in setSeed skips
        // that call.
        super(0L);
        generator = new SeededRandom(new Sha1Digest());
        setSeed(System.currentTimeMillis());
    }

    private EntropyRandom(SeededRandom generator)
    {
        super(0L);
        this.generator = generator;
    }

    public final void addEntropy(byte[] entropy)
    {
        generator.update(entropy);
    }

    public final void generateBytes(byte[] buffer)
    {
        generator.write(buffer, 0, buffer.length);
    }

    public final void setSeed(long seed)
    {
        // ignore a seed of 0 because that may have been set by the
        // parent constructor before privates have been initialized
        if (seed != 0L) {
            generator.updateLong(seed);
        }
    }

    public final int nextInt()
    {
        byte[] temp = new byte[4];
        generateBytes(temp);
        // Big-endian: bytes 01 02 03 04 give 0x01020304.
        int result = 0;
        int n = 4;
        int i = 0;

        while (i < n) {
            result <<= 8;
            result += (int) (temp[i] & 0xFF);
            ++i;
        }
        return result;
    }

    protected final int next(int bits)
    {
        // With bits 12 this reads 2 bytes and keeps the low 12 bits, so 0xABCD becomes 0xBCD.
        int n = (bits + 7) / 8;
        byte[] temp = new byte[n];
        generateBytes(temp);
        int result = 0;
        int i = 0;

        while (i < n) {
            result <<= 8;
            result += (int) (temp[i] & 0xFF);
            ++i;
        }
        // a shift by 32 wraps around in Java, so a full word is returned unmasked
        return bits >= 32 ? result : result & ((1 << bits) - 1);
    }

}
