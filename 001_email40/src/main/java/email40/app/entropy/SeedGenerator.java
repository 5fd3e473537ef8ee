package email40.app.entropy;

public final class SeedGenerator {

    public final byte[] generateSeed(int count, boolean raw) {
        JitterSampler sampler;

        sampler = new JitterSampler(this);
        // Returns count samples from a fresh sampler, raw or packed as requested.
        return sampler.sampleJitter(count, raw);
    }
}
