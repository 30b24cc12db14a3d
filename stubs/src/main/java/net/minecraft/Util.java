// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): misc helpers (wall-clock millis).
package net.minecraft;

public final class Util {
	private Util() {
	}

	/** Time the host has let pass with its ticks (50 ms each), on top of the wall clock. */
	private static long passed;

	public static long getMillis() {
		return System.currentTimeMillis() + passed;
	}

	/** Stand-in glue: the host lets millis of game time pass (a tick is 50 ms). */
	public static void pass(long millis) {
		passed += millis;
	}
}
