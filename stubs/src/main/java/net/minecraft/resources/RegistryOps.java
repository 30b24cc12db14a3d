// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): serialization ops that carry the registries.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public class RegistryOps<T> implements DynamicOps<T> {
	private final DynamicOps<T> delegate;
	private final HolderLookup.Provider registries;

	private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
		this.delegate = delegate;
		this.registries = registries;
	}

	public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
		return new RegistryOps<>(delegate, registries);
	}

	/** Stand-in: the wrapped format ops (JsonOps.INSTANCE for JSON). */
	public DynamicOps<T> delegate() {
		return delegate;
	}

	/** Stand-in: the registries the ops were made with. */
	public HolderLookup.Provider registries() {
		return registries;
	}
}
