/*
 * Describes one condition a task sets: a type string, a target, a count, display text, a match
 * mode with stack data, and a delivery mode. The compact constructor keeps the two modes
 * consistent with the type, so each instance carries only settings its type can use. Item and tag
 * types count as inventory requirements. Other types count as action requirements only when
 * CommissionObjectiveTypes reports them registered.
 */
package com.gartafen.tidalcommission.task.model;

import com.gartafen.tidalcommission.api.objective.CommissionObjectiveType;
import com.gartafen.tidalcommission.api.objective.CommissionObjectiveTypes;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public record TaskRequirement(
        String type,
        String target,
        int count,
        String display,
        MatchMode matchMode,
        CompoundTag itemStackData,
        DeliveryMode deliveryMode) {
    public static final String TYPE_ITEM = "item";
    public static final String TYPE_TAG = "tag";
    public static final String TYPE_KILL_ENTITY = "kill_entity";
    public static final String TYPE_VISIT_BIOME = "visit_biome";

    /**
     * Starts with ITEM_ONLY matching, empty stack data and CONSUME delivery, which the compact
     * constructor may still override for the type.
     */
    public TaskRequirement(String type, String target, int count, String display) {
        this(type, target, count, display, MatchMode.ITEM_ONLY, new CompoundTag(), DeliveryMode.CONSUME);
    }

    /**
     * Delivery defaults to CONSUME.
     */
    public TaskRequirement(String type, String target, int count, String display, MatchMode matchMode, CompoundTag itemStackData) {
        this(type, target, count, display, matchMode, itemStackData, DeliveryMode.CONSUME);
    }

    public TaskRequirement {
        matchMode = matchMode == null ? MatchMode.ITEM_ONLY : matchMode;
        // The stack data is copied on the way in, and the accessor copies it on the way out, so
        // neither the caller's tag nor a returned tag shares the stored one.
        itemStackData = itemStackData == null ? new CompoundTag() : itemStackData.copy();
        deliveryMode = deliveryMode == null ? DeliveryMode.CONSUME : deliveryMode;
        // Type checks ignore case. Component matching stays only for the item type or a registered
        // objective type that supports it; otherwise the match mode resets to ITEM_ONLY and the
        // stack data is cleared.
        boolean supportsComponents = TYPE_ITEM.equalsIgnoreCase(type)
                || CommissionObjectiveTypes.find(type)
                        .map(CommissionObjectiveType::supportsComponentMatching)
                        .orElse(false);
        if (!supportsComponents) {
            matchMode = MatchMode.ITEM_ONLY;
            itemStackData = new CompoundTag();
        }
        // Only item and tag types keep their delivery mode; any other type is forced to
        // CHECK_ONLY, even when DEPOSIT was passed.
        if (!TYPE_ITEM.equalsIgnoreCase(type) && !TYPE_TAG.equalsIgnoreCase(type)) {
            deliveryMode = DeliveryMode.CHECK_ONLY;
        }
    }

    public CompoundTag itemStackData() {
        return itemStackData.copy();
    }

    public boolean isInventoryRequirement() {
        return TYPE_ITEM.equalsIgnoreCase(type) || TYPE_TAG.equalsIgnoreCase(type);
    }

    /**
     * A type that is neither item, tag nor registered counts as neither an inventory nor an action
     * requirement.
     */
    public boolean isActionRequirement() {
        return !isInventoryRequirement() && CommissionObjectiveTypes.isRegistered(type);
    }

    public enum MatchMode {
        ITEM_ONLY("item_only"),
        CONTAINS_COMPONENTS("contains_components"),
        EXACT_COMPONENTS("exact_components");

        private final String id;

        MatchMode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Unknown, blank or null ids fall back to ITEM_ONLY.
         */
        public static MatchMode fromId(String id) {
            var normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
            for (var mode : values()) {
                if (mode.id.equals(normalized)) {
                    return mode;
                }
            }
            return ITEM_ONLY;
        }

        /**
         * Cycles in declaration order and wraps from EXACT_COMPONENTS back to ITEM_ONLY.
         */
        public MatchMode next() {
            return switch (this) {
                case ITEM_ONLY -> CONTAINS_COMPONENTS;
                case CONTAINS_COMPONENTS -> EXACT_COMPONENTS;
                case EXACT_COMPONENTS -> ITEM_ONLY;
            };
        }
    }

    public enum DeliveryMode {
        CONSUME("consume"),
        CHECK_ONLY("check_only"),
        DEPOSIT("deposit");

        private final String id;

        DeliveryMode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Unknown, blank or null ids fall back to CONSUME.
         */
        public static DeliveryMode fromId(String id) {
            var normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
            for (var mode : values()) {
                if (mode.id.equals(normalized)) {
                    return mode;
                }
            }
            return CONSUME;
        }

        public DeliveryMode next() {
            return switch (this) {
                case CONSUME -> CHECK_ONLY;
                case CHECK_ONLY -> DEPOSIT;
                case DEPOSIT -> CONSUME;
            };
        }
    }
}
