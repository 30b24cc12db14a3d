// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): random numbers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	int nextInt(int bound);

	static RandomSource create() {
		return new Random()::nextInt;
	}

	/** Seeded, so tests can repeat a sequence. */
	static RandomSource create(long seed) {
		return new Random(seed)::nextInt;
	}
}
