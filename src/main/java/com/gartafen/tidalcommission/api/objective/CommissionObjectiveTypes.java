/*
 * Registry of objective types, keyed both by serialized id and by resource id, with four built-ins
 * (item, item tag, entity kill, biome visit) installed at class load. Add-on ids must be
 * namespaced, lowercase and trimmed and may clash with neither key, while string lookups normalize
 * first. Map access is synchronized on the class, and values() returns a snapshot in registration
 * order.
 */
package com.gartafen.tidalcommission.api.objective;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import com.gartafen.tidalcommission.TidalCommissionMod;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;

public final class CommissionObjectiveTypes {
	/**
	 * Both maps hold the same type objects and are always filled together; insertion order is kept
	 * for values().
	 */
	private static final Map<String, CommissionObjectiveType> BY_SERIALIZED_ID = new LinkedHashMap<>();
	private static final Map<ResourceLocation, CommissionObjectiveType> BY_ID = new LinkedHashMap<>();

	static {
		// Built-ins use bare ids such as "item", which register() would reject for lacking a
		// namespace, so they are stored directly.
		registerBuiltin("item", CommissionObjectiveType.Category.DELIVERY, CommissionObjectiveType.TargetKind.ITEM, true, true,
				"screen.tidalcommission.editor.requirement_type_item", CommissionObjectiveTypes::validateItem);
		registerBuiltin("tag", CommissionObjectiveType.Category.DELIVERY, CommissionObjectiveType.TargetKind.ITEM_TAG, true, false,
				"screen.tidalcommission.editor.requirement_type_tag", CommissionObjectiveTypes::validateItemTag);
		registerBuiltin("kill_entity", CommissionObjectiveType.Category.COMBAT, CommissionObjectiveType.TargetKind.ENTITY, true, false,
				"screen.tidalcommission.editor.requirement_type_kill_entity", CommissionObjectiveTypes::validateEntity);
		// Only item supports component matching, and visit_biome is the only built-in without
		// counts.
		registerBuiltin("visit_biome", CommissionObjectiveType.Category.EXPLORATION, CommissionObjectiveType.TargetKind.BIOME, false, false,
				"screen.tidalcommission.editor.requirement_type_visit_biome", CommissionObjectiveTypes::validateBiome);
	}

	private CommissionObjectiveTypes() {
	}

	public static synchronized CommissionObjectiveType register(CommissionObjectiveType type) {
		// Comparing the normalized id to the given one rejects, e.g., "Addon:Target" or "
		// addon:target" instead of storing a changed id.
		String serializedId = normalize(type.serializedId());
		if (!serializedId.contains(":")) {
			throw new IllegalArgumentException("Add-on objective serialized ids must be namespaced: " + serializedId);
		}
		if (!serializedId.equals(type.serializedId())) {
			throw new IllegalArgumentException("Objective serialized ids must be lowercase and trimmed: " + type.serializedId());
		}
		// Checked before either put, so a rejected duplicate leaves both maps unchanged.
		if (BY_SERIALIZED_ID.containsKey(serializedId) || BY_ID.containsKey(type.id())) {
			throw new IllegalArgumentException("Duplicate commission objective type: " + serializedId);
		}
		BY_SERIALIZED_ID.put(serializedId, type);
		BY_ID.put(type.id(), type);
		return type;
	}

	public static synchronized Optional<CommissionObjectiveType> find(String serializedId) {
		// Normalizes the key, so " ITEM " finds the item type.
		return Optional.ofNullable(BY_SERIALIZED_ID.get(normalize(serializedId)));
	}

	public static synchronized Optional<CommissionObjectiveType> find(ResourceLocation id) {
		return Optional.ofNullable(BY_ID.get(id));
	}

	public static synchronized List<CommissionObjectiveType> values() {
		// The copy is made under the lock, so callers can iterate while others register.
		return Collections.unmodifiableList(new ArrayList<>(BY_SERIALIZED_ID.values()));
	}

	/**
	 * Not synchronized itself, but find() takes the lock.
	 */
	public static boolean isRegistered(String serializedId) {
		return find(serializedId).isPresent();
	}

	public static String normalize(String serializedId) {
		return serializedId == null ? "" : serializedId.trim().toLowerCase(Locale.ROOT);
	}

	private static void registerBuiltin(String serializedId, CommissionObjectiveType.Category category,
	                                    CommissionObjectiveType.TargetKind targetKind, boolean supportsCount,
	                                    boolean supportsComponentMatching, String translationKey,
	                                    CommissionObjectiveType.TargetValidator validator) {
		// For example, "kill_entity" becomes tidalcommission:kill_entity.
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath(TidalCommissionMod.MODID, serializedId);
		CommissionObjectiveType type = new CommissionObjectiveType(id, serializedId, category, targetKind, translationKey,
				supportsCount, supportsComponentMatching, validator);
		BY_SERIALIZED_ID.put(serializedId, type);
		BY_ID.put(id, type);
	}

	/**
	 * The target must parse as a resource location naming an item in the built-in item registry;
	 * unparsable text such as "Bad Id" yields the error.
	 */
	private static Optional<String> validateItem(String target, HolderLookup.Provider registries) {
		ResourceLocation id = ResourceLocation.tryParse(target);
		return id != null && BuiltInRegistries.ITEM.containsKey(id)
				? Optional.empty()
				: Optional.of("missing requirement item " + target);
	}

	private static Optional<String> validateEntity(String target, HolderLookup.Provider registries) {
		ResourceLocation id = ResourceLocation.tryParse(target);
		return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)
				? Optional.empty()
				: Optional.of("missing requirement entity " + target);
	}

	/**
	 * A leading # is optional, so "#minecraft:logs" and "minecraft:logs" name the same tag.
	 */
	private static Optional<String> validateItemTag(String target, HolderLookup.Provider registries) {
		String cleaned = stripTagPrefix(target);
		ResourceLocation id = ResourceLocation.tryParse(cleaned);
		if (id == null) {
			return Optional.of("invalid requirement item tag " + target);
		}
		// Without registries only the syntax is checked, and the tag is accepted.
		if (registries == null) {
			return Optional.empty();
		}
		Optional<HolderLookup.RegistryLookup<Item>> lookup = registries.lookup(Registries.ITEM);
		if (lookup.isEmpty()) {
			return Optional.of("item registry is unavailable");
		}
		boolean exists = lookup.get().get(TagKey.create(Registries.ITEM, id)).isPresent();
		return exists ? Optional.empty() : Optional.of("missing requirement item tag " + target);
	}

	private static Optional<String> validateBiome(String target, HolderLookup.Provider registries) {
		String cleaned = stripTagPrefix(target);
		ResourceLocation id = ResourceLocation.tryParse(cleaned);
		if (id == null) {
			return Optional.of("invalid biome or biome tag " + target);
		}
		if (registries == null) {
			return Optional.empty();
		}
		Optional<HolderLookup.RegistryLookup<Biome>> lookup = registries.lookup(Registries.BIOME);
		if (lookup.isEmpty()) {
			return Optional.of("biome registry is unavailable");
		}
		// The unstripped target picks the lookup: "#minecraft:is_ocean" checks a biome tag, while
		// "minecraft:plains" checks a single biome key.
		boolean exists = target.startsWith("#")
				? lookup.get().get(TagKey.create(Registries.BIOME, id)).isPresent()
				: lookup.get().get(ResourceKey.create(Registries.BIOME, id)).isPresent();
		return exists ? Optional.empty() : Optional.of("missing biome or biome tag " + target);
	}

	private static String stripTagPrefix(String target) {
		return target != null && target.startsWith("#") ? target.substring(1) : target;
	}
}
