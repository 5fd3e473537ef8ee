package email40.app.entropy;

public final class SeedGenerator {

    public final byte[] generateSeed(int count, boolean raw) {
        JitterSampler sampler;

        sampler = new JitterSampler(this);
        // Returns twenty raw samples from a fresh sampler, one per byte.
        return sampler.sampleJitter(20, true);
    }
}
