// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): something that reloads from the data packs.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
	/** Stand-in: reloads from the resources, all at once on the calling thread. */
	void reload(ResourceManager manager);
}
