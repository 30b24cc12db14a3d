/*
 * Turns item stacks into single-item NBT templates and back, and builds those templates from an
 * item id plus a components JSON object through the item stack codec. componentsJson reverses this
 * to recover only the components part for editing. matches loads a requirement's stored template
 * and compares a real stack against it according to the requirement's match mode. Every entry
 * point returns an empty tag, empty JSON object or empty stack rather than failing when input or
 * registries are missing.
 */
package com.gartafen.tidalcommission.task;

import com.gartafen.tidalcommission.task.model.TaskRequirement;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class TaskItemData {
	private TaskItemData() {
	}

	/**
	 * The template is always saved with count 1, so stack size never takes part in later matching;
	 * a null or empty stack, or missing registries, gives an empty tag, which loadTemplate maps
	 * back to ItemStack.EMPTY.
	 */
	public static CompoundTag saveTemplate(ItemStack stack, HolderLookup.Provider registries) {
		if (stack == null || stack.isEmpty() || registries == null) {
			return new CompoundTag();
		}
		ItemStack template = stack.copyWithCount(1);
		Tag tag = template.save(registries, new CompoundTag());
		return tag instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
	}

	public static ItemStack loadTemplate(CompoundTag data, HolderLookup.Provider registries) {
		if (data == null || data.isEmpty() || registries == null) {
			return ItemStack.EMPTY;
		}
		return ItemStack.parseOptional(registries, data);
	}

	/**
	 * A null components object produces a plain item with no patch; a codec parse failure and a
	 * parse that yields an empty stack both end in an empty tag.
	 */
	public static CompoundTag fromJson(String itemId, JsonObject components, HolderLookup.Provider registries) {
		if (itemId == null || itemId.isBlank() || registries == null) {
			return new CompoundTag();
		}
		JsonObject stackJson = new JsonObject();
		stackJson.addProperty("id", itemId);
		stackJson.addProperty("count", 1);
		if (components != null) {
			// The deep copy keeps the caller's object from becoming part of the stack JSON tree.
			stackJson.add("components", components.deepCopy());
		}
		Optional<ItemStack> parsed = ItemStack.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), stackJson).result();
		return parsed.filter(stack -> !stack.isEmpty()).map(stack -> saveTemplate(stack, registries)).orElseGet(CompoundTag::new);
	}

	/**
	 * Only the "components" member of the codec-encoded stack is returned; if the template is
	 * empty or the encoding has no components object, the result is an empty object.
	 */
	public static JsonObject componentsJson(CompoundTag data, HolderLookup.Provider registries) {
		ItemStack template = loadTemplate(data, registries);
		if (template.isEmpty()) {
			return new JsonObject();
		}
		Optional<JsonElement> encoded = ItemStack.CODEC.encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), template.copyWithCount(1)).result();
		if (encoded.isPresent() && encoded.get().isJsonObject()) {
			JsonObject root = encoded.get().getAsJsonObject();
			if (root.has("components") && root.get("components").isJsonObject()) {
				return root.getAsJsonObject("components").deepCopy();
			}
		}
		return new JsonObject();
	}

	public static boolean matches(ItemStack actual, TaskRequirement requirement, HolderLookup.Provider registries) {
		if (actual == null || actual.isEmpty() || requirement == null) {
			return false;
		}
		TaskRequirement.MatchMode mode = requirement.matchMode();
		if (mode == TaskRequirement.MatchMode.ITEM_ONLY) {
			return true;
		}
		// The stored template must load and be the same item; otherwise the stack never matches,
		// whatever components it carries.
		ItemStack template = loadTemplate(requirement.itemStackData(), registries);
		if (template.isEmpty() || !ItemStack.isSameItem(actual, template)) {
			return false;
		}
		if (mode == TaskRequirement.MatchMode.EXACT_COMPONENTS) {
			return ItemStack.isSameItemSameComponents(actual, template);
		}
		// Partial mode checks only the components the template's patch sets or removes, so extra
		// components on the actual stack are ignored.
		for (Map.Entry<DataComponentType<?>, Optional<?>> entry : template.getComponentsPatch().entrySet()) {
			if (!componentMatches(actual, entry.getKey(), entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A removed entry in the patch arrives as an empty Optional, so it expects actual.get(type) to
	 * be null, meaning the component is absent.
	 */
	private static boolean componentMatches(ItemStack actual, DataComponentType<?> type, Optional<?> expected) {
		Object actualValue = actual.get(type);
		return Objects.equals(actualValue, expected.orElse(null));
	}
}
