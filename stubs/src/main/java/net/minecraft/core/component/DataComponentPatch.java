// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the components a stack sets on top of its item.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Items here have no default components, so the patch is every component the stack sets. */
public final class DataComponentPatch {
	private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

	public DataComponentPatch(Map<DataComponentType<?>, ?> values) {
		values.forEach((type, value) -> changes.put(type, Optional.of(value)));
	}

	public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
		return Collections.unmodifiableMap(changes).entrySet();
	}

	public boolean isEmpty() {
		return changes.isEmpty();
	}
}
