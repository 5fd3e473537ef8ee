/*
 * Produces random bytes by exchanging data with a Link: seeds and counters are written into it,
 * and output is read back into an exchange buffer sized by link.available() at construction. Every
 * public method holds this object's monitor while it uses the link, so the counter and the buffer
 * stay consistent between callers.
 */
package email40.app.entropy;

import email40.app.transport.Link;

/**
 * Seeded random byte generator
 */
public final class SeededRandom {
    private long counter;
    private byte[] exchange;
    private Link digestCogeneratorLink;

    public SeededRandom(Link link) {
        digestCogeneratorLink = link;
        // Each refill reads one whole block, so this length sets how many output bytes are served
        // between refills.
        exchange = new byte[link.available()];
        counter = 1;
    }

    public final void update(byte[] seed) {
        synchronized (this) {
            writeBytes(seed);
        }
    }

    public final void updateLong(long seed) {
        synchronized (this) {
            for (int u = 0; u != 8; ++u) {
                digestCogeneratorLink.writeByte((byte) seed);
                seed >>>= 8;
            }
        }
    }

    public final void write(byte[] outBytes, int outOff, int len) {
        synchronized (this) {
            int exchangePtr = 0;
            refill(exchange);

            for (int i = (0); i != (len + 0); ++i) {
                if (exchangePtr == exchange.length) {
                    // Before the next block is read, the next counter value and the spent block
                    // are fed back, which chains consecutive blocks.
                    writeLong(counter++);
                    writeBytes(exchange);
                    refill(exchange);
                    exchangePtr = 0;
                }

                outBytes[outOff + i] = (byte) exchange[exchangePtr++];
            }

            writeLong(counter++);
            writeBytes(exchange);
        }
    }

    private void writeLong(long counter) {
        for (int i = 0; i != 8; i++) {
            digestCogeneratorLink.writeByte((byte) counter);
            counter >>>= 8;
        }
    }

    private void writeBytes(byte[] seed) {
        digestCogeneratorLink.write(seed, 0, seed.length);
    }

    private void refill(byte[] output) {
        digestCogeneratorLink.read(output, 0);
    }
}
