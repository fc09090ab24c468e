// Stand-in for Minecraft 1.21.1's RandomSource: java.util.Random behind vanilla's interface.
package net.minecraft.util;

import java.util.Random;

/**
 * Only four methods; vanilla's interface also has nextLong, nextBoolean and nextGaussian.
 */
public interface RandomSource {
    int nextInt(int bound);
    double nextDouble();
    float nextFloat();
    void setSeed(long seed);

    static RandomSource create() {
        Random random = new Random();
        return new RandomSource() {
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public double nextDouble() { return random.nextDouble(); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public void setSeed(long seed) { random.setSeed(seed); }
        };
    }
}
