// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the game's fixed registries.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
	private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new LinkedHashMap<>();

	public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("minecraft:air", Registries.ITEM));
	public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(new DefaultedMappedRegistry<>("minecraft:player", Registries.ENTITY_TYPE));
	public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
	public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));
	public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));

	// The catalogues register themselves when their classes initialise. Whichever side is touched
	// first, the registries above already exist when the catalogues fill them (a class already
	// being initialised by this thread is skipped here).
	static {
		for (Class<?> catalogue : List.of(Items.class, EntityType.class, DataComponents.class, SoundEvents.class)) {
			try {
				Class.forName(catalogue.getName(), true, catalogue.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private BuiltInRegistries() {
	}

	private static <R extends Registry<?>> R add(R registry) {
		BY_KEY.put(registry.key(), registry);
		return registry;
	}

	/** Stand-in: the built-in registry with this key (used by DeferredRegister); throws if none. */
	@SuppressWarnings("unchecked")
	public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
		Registry<T> registry = (Registry<T>) BY_KEY.get(key);
		if (registry == null) {
			throw new IllegalArgumentException("No built-in registry " + key.location());
		}
		return registry;
	}
}
