// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): misc helpers (wall-clock millis).
package net.minecraft;

public final class Util {
	private Util() {
	}

	public static long getMillis() {
		return System.currentTimeMillis();
	}
}
