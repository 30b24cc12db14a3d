/*
 * Holds one reward entry with a type, item id, count range, display text and data tag; the
 * four-argument constructor builds an item-type reward with empty data.
 */
package com.gartafen.tidalcommission.task.model;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public record TaskReward(String type, String itemId, int minCount, int maxCount, String display, CompoundTag data) {
    public TaskReward(String itemId, int minCount, int maxCount, String display) {
        this("item", itemId, minCount, maxCount, display, new CompoundTag());
    }

    public TaskReward {
        // A blank or null type becomes "item", and other types are trimmed and lower-cased.
        type = type == null || type.isBlank()
                ? "item"
                : type.trim().toLowerCase(Locale.ROOT);
        itemId = itemId == null ? "" : itemId.trim();
        // Both counts are floored at 1 and the maximum never falls below the minimum, so (0, -3)
        // becomes 1..1 and (5, 2) becomes 5..5.
        minCount = Math.max(1, minCount);
        maxCount = Math.max(minCount, maxCount);
        display = display == null ? "" : display;
        data = data == null ? new CompoundTag() : data.copy();
    }

    public CompoundTag data() {
        return data.copy();
    }
}
