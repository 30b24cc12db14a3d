// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the set of registries a world uses.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biomes;

public interface RegistryAccess extends HolderLookup.Provider {
	/** Stand-in: the registries of every level here (item, entity type, creative tab, biome). */
	Frozen BUILTIN = new ImmutableRegistryAccess(BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE,
			BuiltInRegistries.CREATIVE_MODE_TAB, Biomes.createRegistry());

	<E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

	default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
		return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
	}

	@Override
	default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
		return this.<T>registry(key).map(Registry::asLookup);
	}

	interface Frozen extends RegistryAccess {
	}

	final class ImmutableRegistryAccess implements Frozen {
		private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

		/**
		 * In this stub a later registry with the same key replaces the earlier one, unlike
		 * Minecraft, which rejects duplicate keys.
		 */
		public ImmutableRegistryAccess(Registry<?>... registries) {
			for (Registry<?> registry : registries) {
				this.registries.put(registry.key(), registry);
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
			return Optional.ofNullable((Registry<E>) registries.get(key));
		}
	}
}
