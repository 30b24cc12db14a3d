// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): an open container screen's server side (syncing does nothing here).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
	/** Nothing to sync: the client view shares the server's inventory here. */
	public void broadcastChanges() {
	}
}
