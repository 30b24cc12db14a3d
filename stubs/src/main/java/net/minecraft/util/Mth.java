// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): math helpers.
package net.minecraft.util;

public final class Mth {
	public static final float PI = (float) Math.PI;

	private Mth() {
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	/**
	 * This gives the exact cosine, while the host reads a sine lookup table.
	 */
	public static float cos(float value) {
		return (float) Math.cos(value);
	}

	public static int floor(double value) {
		return (int) Math.floor(value);
	}

	public static int floor(float value) {
		return (int) Math.floor(value);
	}
}
