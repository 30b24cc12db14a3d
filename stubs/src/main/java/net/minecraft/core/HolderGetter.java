// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): looks up entries and tags of one registry.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderGetter<T> {
	Optional<Holder.Reference<T>> get(ResourceKey<T> key);

	Optional<HolderSet.Named<T>> get(TagKey<T> tag);
}
