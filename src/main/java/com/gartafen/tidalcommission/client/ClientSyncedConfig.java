/*
 * Holds the client's view of the commission settings in static fields. The fields are seeded from
 * the local config classes when the class loads. They are then overwritten by server-sent NBT,
 * through apply for everything or through applySourceList for the source list alone. Callers read
 * the static getters, and openCostForSlot combines the tier's open cost with a directed slot's
 * multiplier. Tags are decoded for tiers 1 to 3, with per-field defaults standing in for absent
 * keys, so a partial tag still yields complete values.
 */
package com.gartafen.tidalcommission.client;

import com.gartafen.tidalcommission.config.CommissionConfig;
import com.gartafen.tidalcommission.config.OpenCostConfig;
import com.gartafen.tidalcommission.config.PenaltyConfig;
import com.gartafen.tidalcommission.config.PlayerCommissionConfig;
import com.gartafen.tidalcommission.config.SourceConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Client-side mirror of server configuration. */
public final class ClientSyncedConfig {
    private static SourceConfig.SourceSet sources = SourceConfig.get();
    private static OpenCostConfig.OpenCostSet openCosts = OpenCostConfig.get();
    private static PenaltyConfig.TimingRules timing = PenaltyConfig.get();
    private static boolean playerCommissionsEnabled = PlayerCommissionConfig.get().enabled();
    private static CommissionConfig.AccessMode accessMode = CommissionConfig.get().access().mode();
    private static boolean inventoryButton = CommissionConfig.get().access().inventoryButton();
    private static boolean hotkeyEnabled = CommissionConfig.get().access().hotkey();
    private static boolean playerCommandEnabled = CommissionConfig.get().access().playerCommand();
    private static boolean portableAccessUnlocked;

    private ClientSyncedConfig() {}

    public static void apply(CompoundTag tag) {
        // A null or empty tag leaves every value as it is. Any non-empty tag replaces sources,
        // costs and timing completely, even when those sections are absent from it.
        if (tag == null || tag.isEmpty()) return;
        sources = readSources(tag);
        openCosts = readOpenCosts(tag);
        timing = readTiming(tag);
        // Here an absent key keeps the previous value, unlike the access flags below.
        if (tag.contains("playerCommissionsEnabled")) playerCommissionsEnabled = tag.getBoolean("playerCommissionsEnabled");
        accessMode = CommissionConfig.AccessMode.fromId(tag.getString("accessMode"));
        // These flags default to enabled when absent. An absent portableAccessUnlocked reads as
        // false, because getBoolean returns false for a missing key.
        inventoryButton = !tag.contains("inventoryButton") || tag.getBoolean("inventoryButton");
        hotkeyEnabled = !tag.contains("hotkeyEnabled") || tag.getBoolean("hotkeyEnabled");
        playerCommandEnabled = !tag.contains("playerCommandEnabled") || tag.getBoolean("playerCommandEnabled");
        portableAccessUnlocked = tag.getBoolean("portableAccessUnlocked");
    }

    /** Replaces the source list while keeping the current directed slots. */
    public static void applySourceList(CompoundTag tag) {
        if (tag == null || !tag.contains("sources", Tag.TAG_LIST)) return;
        SourceConfig.SourceSet incoming = readSources(tag);
        // Keeps the directed slots from the earlier full sync and ignores any directedSlots in
        // this tag.
        sources = new SourceConfig.SourceSet(sources.directedSlots(), incoming.sources());
    }

    public static SourceConfig.SourceSet sources() { return sources; }
    public static PenaltyConfig.TimingRules timing() { return timing; }
    public static boolean playerCommissionsEnabled() { return playerCommissionsEnabled; }
    public static CommissionConfig.AccessMode accessMode() { return accessMode; }
    public static boolean inventoryButton() { return inventoryButton; }
    public static boolean hotkeyEnabled() { return hotkeyEnabled; }
    public static boolean playerCommandEnabled() { return playerCommandEnabled; }
    public static boolean portableAccessUnlocked() { return portableAccessUnlocked; }

    public static OpenCostConfig.OpenCostEntry openCostForSlot(int slotIndex, int tier) {
        OpenCostConfig.OpenCostEntry base = openCosts.costForTier(tier);
        SourceConfig.DirectedSlot slot = sources.directedSlotForIndex(slotIndex);
        if (slot == null) return base;
        // The multiplier can raise the count but never lower it. Base 3 with 1.5 gives ceil(4.5) =
        // 5. With 0.5 it gives ceil(1.5) = 2, and the max keeps 3.
        int adjustedCount = Math.max(base.count(), (int) Math.ceil(base.count() * slot.costMultiplier()));
        return new OpenCostConfig.OpenCostEntry(base.itemId(), adjustedCount);
    }

    private static SourceConfig.SourceSet readSources(CompoundTag root) {
        List<SourceConfig.DirectedSlot> slots = new ArrayList<>();
        // getList returns an empty list when the key is missing or holds another element type, so
        // an absent section yields no entries.
        ListTag slotTags = root.getList("directedSlots", Tag.TAG_COMPOUND);
        for (int i = 0; i < slotTags.size(); i++) {
            CompoundTag tag = slotTags.getCompound(i);
            slots.add(new SourceConfig.DirectedSlot(tag.getBoolean("enabled"), tag.getInt("slot"), tag.getDouble("costMultiplier")));
        }
        List<SourceConfig.SourceDefinition> values = new ArrayList<>();
        ListTag sourceTags = root.getList("sources", Tag.TAG_COMPOUND);
        for (int i = 0; i < sourceTags.size(); i++) {
            CompoundTag tag = sourceTags.getCompound(i);
            values.add(new SourceConfig.SourceDefinition(tag.getString("id"), tag.getString("displayName"), tag.getString("translationKey"), tag.getInt("weight"), tag.getBoolean("enabled"), tag.getInt("color"), tag.getString("icon")));
        }
        // Copied into immutable lists, so the held set cannot change until the next sync replaces
        // it.
        return new SourceConfig.SourceSet(List.copyOf(slots), List.copyOf(values));
    }

    private static OpenCostConfig.OpenCostSet readOpenCosts(CompoundTag root) {
        Map<Integer, OpenCostConfig.OpenCostEntry> values = new LinkedHashMap<>();
        CompoundTag openCostsTag = root.getCompound("openCosts");
        // A blank item takes the default item for that tier, and a missing or non-positive count
        // becomes 1.
        for (int tier = 1; tier <= 3; tier++) {
            CompoundTag tierTag = openCostsTag.getCompound(String.valueOf(tier));
            var fallback = CommissionConfig.OpenCostSet.defaults().costForTier(tier);
            String item = tierTag.getString("item");
            if (item.isBlank()) item = fallback.itemId();
            int count = Math.max(1, tierTag.getInt("count"));
            values.put(tier, new OpenCostConfig.OpenCostEntry(item, count));
        }
        return new OpenCostConfig.OpenCostSet(values);
    }

    private static PenaltyConfig.TimingRules readTiming(CompoundTag root) {
        CompoundTag timingTag = root.getCompound("timing");
        // Each map has its own default for missing tiers: 0.8 for task duration, 0.5 for abandon,
        // 0.4 for expired and 0.2 for completion cooldown.
        return new PenaltyConfig.TimingRules(
            readDoubleMap(timingTag.getCompound("taskDurationDays"), 0.8D),
            readDoubleMap(timingTag.getCompound("abandonPenaltyDays"), 0.5D),
            readDoubleMap(timingTag.getCompound("expiredPenaltyDays"), 0.4D),
            readDoubleMap(timingTag.getCompound("completionCooldownDays"), 0.2D));
    }

    private static Map<Integer, Double> readDoubleMap(CompoundTag tag, double fallback) {
        Map<Integer, Double> values = new LinkedHashMap<>();
        for (int tier = 1; tier <= 3; tier++) {
            // A tag holding only "1" = 1.5 with fallback 0.8 gives {1=1.5, 2=0.8, 3=0.8}. Keys
            // beyond 3 are never read.
            double value = tag.contains(String.valueOf(tier)) ? tag.getDouble(String.valueOf(tier)) : fallback;
            values.put(tier, value);
        }
        return values;
    }
}
