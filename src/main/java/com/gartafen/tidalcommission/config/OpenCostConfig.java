/*
 * Exposes per-tier costs for opening commissions as a fresh snapshot of CommissionConfig's
 * open-cost map, and resolves each cost's item id against the item registry for use and display.
 */
package com.gartafen.tidalcommission.config;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class OpenCostConfig {
    private OpenCostConfig() {
    }

    /**
     * Builds a new map on every call rather than caching, so the call after
     * CommissionConfig.reload reflects the new values; the LinkedHashMap keeps the source's
     * iteration order.
     */
    public static synchronized OpenCostSet get() {
        LinkedHashMap<Integer, OpenCostEntry> costs = new LinkedHashMap<>();
        for (Map.Entry<Integer, CommissionConfig.OpenCostEntry> entry : CommissionConfig.get().openCosts().openCosts().entrySet()) {
            costs.put(entry.getKey(), new OpenCostEntry(entry.getValue().itemId(), entry.getValue().count()));
        }
        return new OpenCostSet(costs);
    }

    /**
     * Only delegates, since get holds no state of its own.
     */
    public static synchronized void reload() {
        CommissionConfig.reload();
    }

    public record OpenCostEntry(String itemId, int count) {
        public Item resolveItem() {
            ResourceLocation location = ResourceLocation.tryParse(itemId);
            // An id that does not parse as a resource location falls back to gold ingots.
            if (location == null) {
                return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("gold_ingot"));
            }
            return BuiltInRegistries.ITEM.get(location);
        }

        public String displayName() {
            return new ItemStack(resolveItem()).getHoverName().getString();
        }
    }

    public record OpenCostSet(Map<Integer, OpenCostEntry> openCosts) {
        public OpenCostEntry costForTier(int tier) {
            OpenCostEntry entry = openCosts.get(tier);
            if (entry != null) {
                return entry;
            }
            // A tier absent from the configured map takes its cost from CommissionConfig's
            // built-in defaults instead of returning null.
            CommissionConfig.OpenCostEntry fallback = CommissionConfig.OpenCostSet.defaults().costForTier(tier);
            return new OpenCostEntry(fallback.itemId(), fallback.count());
        }
    }
}
