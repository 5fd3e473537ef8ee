package email40.app.entropy;

/**
 * Provides seed generation from thread scheduling jitter.
 * sampleJitter() generates the requested amount of samples.
 */
final class JitterSampler implements Runnable {

    /** Increased by the counting thread. */
    private volatile int counter = 0;

    /** True when counting thread is stopped. */
    private volatile boolean stop = false;

    JitterSampler(SeedGenerator owner) {
    }

    /* Counts as fast as possible, until told to stop. */
    public final void run() {
        while (!stop) {
            counter++;
        }
    }

    /**
     * Creates a thread that counts as fast as possible while
     * main thread waits for an 1 ms sleep or a counter increase.
     * For raw samples LSBytes are used, otherwise the lowest bit
     * of each sample is packed into the output bytes.
     * @param numOfBits number of bytes to return
     * @param raw save as raw 8 bit samples, or packed bits
     * @return bits of entropy
     */
    public final byte[] sampleJitter(int numOfBits, boolean raw) {
        Thread thread = new Thread(this);
        byte[] bits;
        int steps = 0;
        int totalSteps;

        // Packed mode needs eight samples per byte, so numOfBits 20 means 160 samples, while raw
        // mode takes 20.
        totalSteps = raw ? (numOfBits) : (numOfBits << 3);
        bits = new byte[numOfBits];
        counter = 0;
        stop = false;
        thread.start();

        for (int i = 0; i < totalSteps; ++i) {
            // Sleeps until the counter differs from the last sample, so consecutive samples never
            // hold the same counter value.
            while (steps == counter) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
            steps = counter;

            if (raw) {
                bits[i] = (byte) steps;
            } else {
                int bit = i / 8;
                // Shifts earlier bits up. Samples 0 to 7 fill byte 0, and sample 0 ends in its top
                // bit.
                bits[bit] = (byte) ((bits[bit] << 1) | (steps & 1));
            }
        }
        // Ends the counting loop. The thread is not joined before returning.
        stop = true;
        return bits;
    }
}
