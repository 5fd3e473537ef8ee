/*
 * Computes a SHA-1 digest: processBlock takes four bytes at a time as one big-endian word, and
 * each full set of 16 words triggers transform. transform expands those words to 80 and mixes them
 * into the five chaining values h0..h4. processLength puts a 64-bit length into words 14 and 15.
 * read calls finish, writes the five values as a 20-byte big-endian result, then calls flush.
 * flush restores the starting state and runs from the constructor and after every read, so one
 * object can hash message after message.
 */
package email40.app.crypto2;

public final class Sha1Digest extends DigestBase
{
    private int h0, h1, h2, h3, h4;

    /**
     * Message schedule: slots 0..15 hold the words of the current block, and transform fills
     * 16..79 from them.
     */
    private int[] schedule = new int[80];
    /**
     * Number of words stored for the current block, 0..15 between calls; reaching 16 runs
     * transform, which sets it back to 0.
     */
    private int wordIndex;

    public Sha1Digest()
    {
        flush();
    }

    public final String getAddress()
    {
        return "SHA-1";
    }

    /**
     * Digest length in bytes: five 32-bit chaining values of 4 bytes each.
     */
    public final int available()
    {
        return 20;
    }

    protected final void processBlock(byte[] buf, int off)
    {
        // Masking with 0xff stops sign extension, which would otherwise turn byte 0x80 into
        // 0xffffff80 and spill into the higher bytes; bytes 01 02 03 04 give the word 0x01020304.
        schedule[wordIndex++] =
            (buf[off] & 0xff) << 24 | (buf[off + 1] & 0xff) << 16 | (buf[off + 2] & 0xff) << 8 | (buf[off + 3] & 0xff);
        if (wordIndex == 16) {
            transform();
        }
    }

    /**
     * Writes n most significant byte first, so 0x01020304 becomes 01 02 03 04; the signed shift by
     * 24 yields the same byte as an unsigned one because the cast keeps only the low 8 bits.
     */
    private static void writeInt(int n, byte[] buf, int off)
    {
        buf[off++] = (byte) (n >> 24);
        buf[off++] = (byte) (n >>> 16);
        buf[off++] = (byte) (n >>> 8);
        buf[off] = (byte) n;
    }

    protected final void processLength(long l)
    {
        // The length needs words 14 and 15 of a block; if 15 or more words are already stored,
        // that block is transformed first, so the length lands in a fresh zeroed block.
        if (wordIndex > 14) {
            transform();
        }
        // High 32 bits first, matching the big-endian word order.
        schedule[14] = (int) (l >>> 32);
        schedule[15] = (int) l;
    }

    public final int read(byte[] buf, int off)
    {
        finish();
        writeInt(h0, buf, off);
        writeInt(h1, buf, off + 4);
        writeInt(h2, buf, off + 8);
        writeInt(h3, buf, off + 12);
        writeInt(h4, buf, off + 16);
        // Resets the state after output, so the next message starts from the initial values.
        flush();
        return 20;
    }

    public final void flush()
    {
        super.flush();
        // Standard SHA-1 initial chaining values.
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;
        wordIndex = 0;
        // Zeroes all 80 slots; transform later clears only the first 16.
        for (int i = 0; i != schedule.length; i++) {
            schedule[i] = 0;
        }
    }

    private static int choose(int x, int y, int z)
    {
        // Each result bit comes from y where x has a 1 and from z where x has a 0; x=1100, y=1010,
        // z=0110 gives 1000|0010 = 1010.
        return (x & y) | (~x & z);
    }

    private static int majority(int x, int y, int z)
    {
        // A result bit is 1 when at least two inputs have it set; 1100, 1010, 0110 give
        // 1000|0100|0010 = 1110.
        return (x & y) | (x & z) | (y & z);
    }

    protected final void transform()
    {
        // re-sequence
        for (int i = 16; i < 80; i++) {
            // Each new word is the XOR of four earlier ones, rotated left by one bit; the unsigned
            // shift by 31 moves the top bit down to bit 0.
            int t = schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16];
            schedule[i] = (t << 1) | (t >>> 31);
        }

        // copy the hash value
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;

        // index into the schedule, runs on through all four rounds
        int n = 0;

        // first round
        for (int i = 0; i < 4; i++) {
            // Each step adds the rotate-left-by-5 of one variable, the round function of the next
            // three, one schedule word and the round constant into a fifth variable, then rotates
            // another variable left by 30. The roles move one place per step instead of copying
            // values, so five steps bring them back and four passes give 20 steps per round.
            e += ((a << 5) | (a >>> 27)) + choose(b, c, d) + schedule[n++] + 0x5a827999;
            b = (b << 30) | (b >>> 2);

            d += ((e << 5) | (e >>> 27)) + choose(a, b, c) + schedule[n++] + 0x5a827999;
            a = (a << 30) | (a >>> 2);

            c += ((d << 5) | (d >>> 27)) + choose(e, a, b) + schedule[n++] + 0x5a827999;
            e = (e << 30) | (e >>> 2);

            b += ((c << 5) | (c >>> 27)) + choose(d, e, a) + schedule[n++] + 0x5a827999;
            d = (d << 30) | (d >>> 2);

            a += ((b << 5) | (b >>> 27)) + choose(c, d, e) + schedule[n++] + 0x5a827999;
            c = (c << 30) | (c >>> 2);
        }

        // second round
        for (int i = 0; i < 4; i++) {
            // The XOR of the three words takes the place of choose here and in the fourth round.
            e += ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + schedule[n++] + 0x6ed9eba1;
            b = (b << 30) | (b >>> 2);

            d += ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + schedule[n++] + 0x6ed9eba1;
            a = (a << 30) | (a >>> 2);

            c += ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + schedule[n++] + 0x6ed9eba1;
            e = (e << 30) | (e >>> 2);

            b += ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + schedule[n++] + 0x6ed9eba1;
            d = (d << 30) | (d >>> 2);

            a += ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + schedule[n++] + 0x6ed9eba1;
            c = (c << 30) | (c >>> 2);
        }

        // third round
        for (int i = 0; i < 4; i++) {
            // Subtracting the constant gives the same 32-bit result as adding its two's
            // complement, because int arithmetic wraps.
            e += ((a << 5) | (a >>> 27)) + majority(b, c, d) + schedule[n++] - 0x70e44324;
            b = (b << 30) | (b >>> 2);

            d += ((e << 5) | (e >>> 27)) + majority(a, b, c) + schedule[n++] - 0x70e44324;
            a = (a << 30) | (a >>> 2);

            c += ((d << 5) | (d >>> 27)) + majority(e, a, b) + schedule[n++] - 0x70e44324;
            e = (e << 30) | (e >>> 2);

            b += ((c << 5) | (c >>> 27)) + majority(d, e, a) + schedule[n++] - 0x70e44324;
            d = (d << 30) | (d >>> 2);

            a += ((b << 5) | (b >>> 27)) + majority(c, d, e) + schedule[n++] - 0x70e44324;
            c = (c << 30) | (c >>> 2);
        }

        // fourth round
        for (int i = 0; i <= 3; i++) {
            e += ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + schedule[n++] - 0x359d3e2a;
            b = (b << 30) | (b >>> 2);

            d += ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + schedule[n++] - 0x359d3e2a;
            a = (a << 30) | (a >>> 2);

            c += ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + schedule[n++] - 0x359d3e2a;
            e = (e << 30) | (e >>> 2);

            b += ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + schedule[n++] - 0x359d3e2a;
            d = (d << 30) | (d >>> 2);

            a += ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + schedule[n++] - 0x359d3e2a;
            c = (c << 30) | (c >>> 2);
        }

        // add back the hash
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;

        /* reset and prepare */
        wordIndex = 0;
        for (int i = 0; i < 16; i++) {
            schedule[i] = 0;
        }
    }
}
