// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): which mods are loaded.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.Set;

public final class ModList {
	private static final ModList INSTANCE = new ModList();
	private volatile Set<String> loaded = Set.of("minecraft", "neoforge");

	private ModList() {
	}

	public static ModList get() {
		return INSTANCE;
	}

	public boolean isLoaded(String modId) {
		return loaded.contains(modId);
	}

	/** Stand-in: the loaded mods are now "minecraft", "neoforge" and these. */
	public void setLoaded(String... modIds) {
		Set<String> ids = new HashSet<>(Set.of(modIds));
		ids.add("minecraft");
		ids.add("neoforge");
		loaded = Set.copyOf(ids);
	}
}
