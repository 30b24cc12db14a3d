// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a level's SavedData, kept in memory by name.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * save() writes each dirty SavedData's tag into the map given at construction; a new storage
 * over that map loads them back (a server restart).
 */
public class DimensionDataStorage {
	private final Map<String, CompoundTag> saved;
	private final Map<String, SavedData> loaded = new HashMap<>();
	private final HolderLookup.Provider registries = RegistryAccess.BUILTIN;

	public DimensionDataStorage(Map<String, CompoundTag> saved) {
		this.saved = saved;
	}

	@SuppressWarnings("unchecked")
	public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
		SavedData data = loaded.get(name);
		if (data == null) {
			data = saved.containsKey(name) ? factory.deserializer().apply(saved.get(name).copy(), registries) : factory.constructor().get();
			loaded.put(name, data);
		}
		return (T) data;
	}

	public void save() {
		loaded.forEach((name, data) -> {
			if (data.isDirty()) {
				saved.put(name, data.save(new CompoundTag(), registries));
				data.setDirty(false);
			}
		});
	}

	/** Stand-in: the saved tags by name. */
	public Map<String, CompoundTag> savedTags() {
		return saved;
	}
}
