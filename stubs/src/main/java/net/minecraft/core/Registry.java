// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a registry of ids to values, with tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> {
	ResourceKey<? extends Registry<T>> key();

	/** The value, or null when the id is unknown (a DefaultedRegistry gives its default instead). */
	T get(ResourceLocation id);

	Optional<T> getOptional(ResourceLocation id);

	ResourceLocation getKey(T value);

	boolean containsKey(ResourceLocation id);

	Set<ResourceLocation> keySet();

	Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

	/** The value's registered reference, or a key-less holder for an unregistered value. */
	Holder<T> wrapAsHolder(T value);

	/** Present when the tag exists in the class-path data (data/<ns>/tags/<registry path>/...). */
	Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

	Stream<TagKey<T>> getTagNames();

	HolderLookup.RegistryLookup<T> asLookup();

	static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
		((MappedRegistry<V>) registry).register(id, value);
		return value;
	}

	static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
		return ((MappedRegistry<T>) registry).register(id, value);
	}
}
