// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): frame timing handed to GUI layers.
package net.minecraft.client;

public interface DeltaTracker {
	/** Stand-in: the tracker the host passes to every layer (the mod reads nothing from it). */
	DeltaTracker FIXED = new DeltaTracker() {
	};
}
