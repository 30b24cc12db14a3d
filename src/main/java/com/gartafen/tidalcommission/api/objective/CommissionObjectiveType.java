/*
 * Immutable description of one objective kind: its ids, editor category and label key, target
 * kind, count and component-matching support, and a target validator. The compact constructor
 * fills defaults, so no field is null after construction.
 */
package com.gartafen.tidalcommission.api.objective;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;

/**
 * Public extension point for custom commission objectives.
 * <p>
 * Add-on mods register a type with a namespaced serialized id:
 * {@code CommissionObjectiveTypes.register(new CommissionObjectiveType(id, "addon:target", ...))}.
 * During gameplay add-ons report progress through {@link CommissionObjectiveProgress}.
 */
public record CommissionObjectiveType(
		ResourceLocation id,
		String serializedId,
		Category category,
		TargetKind targetKind,
		String translationKey,
		boolean supportsCount,
		boolean supportsComponentMatching,
		TargetValidator validator
) {
	public CommissionObjectiveType {
		// Both ids are mandatory; a whitespace-only serializedId is rejected just like null.
		if (id == null || serializedId == null || serializedId.isBlank()) {
			throw new IllegalArgumentException("Objective id and serialized id are required");
		}
		category = category == null ? Category.EXTENSION : category;
		targetKind = targetKind == null ? TargetKind.RESOURCE_ID : targetKind;
		// A missing or blank label key falls back to the generic extension requirement label.
		translationKey = translationKey == null || translationKey.isBlank()
				? "screen.tidalcommission.editor.requirement_type_extension"
				: translationKey;
		// The default validator accepts every target.
		validator = validator == null ? (target, registries) -> Optional.empty() : validator;
	}

	/**
	 * Returns an error message, or empty when the target is valid; blank targets fail here, and
	 * the validator sees trimmed text, e.g. " minecraft:stone " arrives as "minecraft:stone".
	 */
	public Optional<String> validateTarget(String target, HolderLookup.Provider registries) {
		if (target == null || target.isBlank()) {
			return Optional.of("missing objective target");
		}
		return validator.validate(target.trim(), registries);
	}

	@FunctionalInterface
	public interface TargetValidator {
		/**
		 * Returns an error message, or empty when the target is accepted.
		 */
		Optional<String> validate(String target, HolderLookup.Provider registries);
	}

	public enum TargetKind {
		ITEM,
		ITEM_TAG,
		ENTITY,
		BIOME,
		RESOURCE_ID
	}

	/**
	 * Editor grouping; each constant carries its own label key.
	 */
	public enum Category {
		DELIVERY("screen.tidalcommission.editor.category.delivery"),
		COMBAT("screen.tidalcommission.editor.category.combat"),
		EXPLORATION("screen.tidalcommission.editor.category.exploration"),
		EXTENSION("screen.tidalcommission.editor.category.extension");

		private final String translationKey;

		Category(String translationKey) {
			this.translationKey = translationKey;
		}

		public String translationKey() {
			return translationKey;
		}
	}
}
