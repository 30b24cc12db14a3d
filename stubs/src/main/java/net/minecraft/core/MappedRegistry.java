// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the registry implementation (insertion-ordered, tags read lazily).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public class MappedRegistry<T> implements Registry<T>, HolderLookup.RegistryLookup<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
	private Map<ResourceLocation, List<String>> tagEntries;

	public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	public Holder.Reference<T> register(ResourceLocation id, T value) {
		// There is no freeze check here. Minecraft's registries throw once they are frozen after
		// loading, so late registration succeeds only in this stub.
		if (byId.containsKey(id) || byValue.containsKey(value)) {
			throw new IllegalStateException("Duplicate registration of " + id + " in " + key.location());
		}
		Holder.Reference<T> reference = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
		byId.put(id, reference);
		byValue.put(value, reference);
		return reference;
	}

	@Override
	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	@Override
	public T get(ResourceLocation id) {
		Holder.Reference<T> reference = byId.get(id);
		return reference == null ? null : reference.value();
	}

	@Override
	public Optional<T> getOptional(ResourceLocation id) {
		return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value);
	}

	@Override
	public ResourceLocation getKey(T value) {
		Holder.Reference<T> reference = byValue.get(value);
		return reference == null ? null : reference.key().location();
	}

	@Override
	public boolean containsKey(ResourceLocation id) {
		return byId.containsKey(id);
	}

	@Override
	public Set<ResourceLocation> keySet() {
		return Collections.unmodifiableSet(byId.keySet());
	}

	@Override
	public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entry) {
		return Optional.ofNullable(byId.get(entry.location()));
	}

	@Override
	public Holder<T> wrapAsHolder(T value) {
		Holder.Reference<T> reference = byValue.get(value);
		return reference != null ? reference : new Holder.Direct<>(value);
	}

	@Override
	public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
		if (!tags().containsKey(tag.location())) {
			return Optional.empty();
		}
		// Resolved on each call, so entries registered after the first look-up are seen.
		Set<Holder<T>> contents = new LinkedHashSet<>();
		collect(tag.location(), new HashSet<>(), contents);
		return Optional.of(new HolderSet.Named<>(tag, new ArrayList<>(contents)));
	}

	// "#ns:path" entries pull in another tag; ids not registered here are skipped.
	private void collect(ResourceLocation tagId, Set<ResourceLocation> seen, Set<Holder<T>> contents) {
		if (!seen.add(tagId)) {
			return;
		}
		for (String entry : tags().getOrDefault(tagId, List.of())) {
			ResourceLocation id = ResourceLocation.tryParse(entry.startsWith("#") ? entry.substring(1) : entry);
			if (id != null && entry.startsWith("#")) {
				collect(id, seen, contents);
			} else if (id != null && byId.containsKey(id)) {
				contents.add(byId.get(id));
			}
		}
	}

	@Override
	public Stream<TagKey<T>> getTagNames() {
		return tags().keySet().stream().map(id -> TagKey.create(key, id));
	}

	private synchronized Map<ResourceLocation, List<String>> tags() {
		if (tagEntries == null) {
			// Tags are read from class-path files on first use. Minecraft instead binds them to
			// the registry when data packs load.
			tagEntries = TagLoader.load(key);
		}
		return tagEntries;
	}

	@Override
	public HolderLookup.RegistryLookup<T> asLookup() {
		return this;
	}

	@Override
	public Optional<Holder.Reference<T>> get(ResourceKey<T> entry) {
		return getHolder(entry);
	}

	@Override
	public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
		return getTag(tag);
	}

	@Override
	public String toString() {
		return "Registry[" + key.location() + "]";
	}
}
