// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a named place inside the world folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
	public static final LevelResource ROOT = new LevelResource(".");

	private final String id;

	private LevelResource(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
