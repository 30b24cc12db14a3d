// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a registry entry that exists once registration has run.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
	private final ResourceLocation id;
	private T value;

	DeferredHolder(ResourceLocation id) {
		this.id = id;
	}

	public ResourceLocation getId() {
		return id;
	}

	/** Throws while the registry has not been filled yet. */
	@Override
	public T get() {
		if (value == null) {
			throw new IllegalStateException("Registry entry " + id + " is not registered yet");
		}
		return value;
	}

	void bind(T value) {
		this.value = value;
	}
}
