/*
 * Turns CommissionConfig into an immutable SourceSet snapshot and resolves sources against it.
 * get() copies each configured source and directed slot into new records, so a reload does not
 * alter a set already returned. reload() only delegates, and callers must call get() again to see
 * the new values.
 */
package com.gartafen.tidalcommission.config;

import com.gartafen.tidalcommission.task.model.TaskSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SourceConfig {
    private SourceConfig() {
    }

    /**
     * Shares the class lock with reload(), and List.copyOf makes both returned lists unmodifiable.
     */
    public static synchronized SourceSet get() {
        var config = CommissionConfig.get();
        List<SourceDefinition> sources = new ArrayList<>();
        for (var source : config.sources().sources()) {
            sources.add(new SourceDefinition(source.id(), source.displayName(),
                    source.translationKey(), source.weight(), source.enabled(), source.color(), source.icon()));
        }
        List<DirectedSlot> directedSlots = new ArrayList<>();
        for (var slot : config.directedSlots()) {
            directedSlots.add(new DirectedSlot(slot.enabled(), slot.slot(), slot.costMultiplier()));
        }
        return new SourceSet(List.copyOf(directedSlots), List.copyOf(sources));
    }

    public static synchronized void reload() {
        CommissionConfig.reload();
    }

    public record SourceSet(
            List<DirectedSlot> directedSlots,
            List<SourceDefinition> sources
    ) {
        /**
         * Converts the zero-based index to a one-based slot, so index 0 matches slot 1. The first
         * enabled entry in list order wins, and null means no match.
         */
        public DirectedSlot directedSlotForIndex(int slotIndex) {
            int slot = slotIndex + 1;
            for (var directedSlot : directedSlots) {
                if (directedSlot.enabled() && directedSlot.slot() == slot) {
                    return directedSlot;
                }
            }
            return null;
        }

        /**
         * Matches against the id form that TaskSource.fromId returns, not the raw string, and
         * gives the first match or null.
         */
        public SourceDefinition byId(String id) {
            var normalized = TaskSource.fromId(id).id();
            for (var source : sources) {
                if (source.id().equals(normalized)) {
                    return source;
                }
            }
            return null;
        }

        /**
         * A null source looks up the empty id. Any miss falls back to "official", so the result is
         * null only if that is missing too.
         */
        public SourceDefinition definition(TaskSource source) {
            var definition = byId(source == null ? "" : source.id());
            return definition == null ? byId("official") : definition;
        }

        public List<SourceDefinition> enabledSources() {
            List<SourceDefinition> result = new ArrayList<>();
            for (var source : sources) {
                if (source.enabled()) {
                    result.add(source);
                }
            }
            // When nothing is enabled, the official definition is returned alone even if it is
            // disabled. Without an official definition, the list is empty.
            var fallback = definition(TaskSource.OFFICIAL);
            return result.isEmpty() && fallback != null ? List.of(fallback) : List.copyOf(result);
        }

        /**
         * A disabled or unresolved source gives 0, and negative weights clamp to 0, so weight -5
         * gives 0. An unknown source takes the official weight.
         */
        public int weight(TaskSource source) {
            var definition = definition(source);
            return definition != null && definition.enabled() ? Math.max(0, definition.weight()) : 0;
        }
    }

    public record DirectedSlot(boolean enabled, int slot, double costMultiplier) {
    }

    public record SourceDefinition(String id, String displayName, String translationKey,
                                   int weight, boolean enabled, int color, String icon) {
        public TaskSource source() {
            return TaskSource.fromId(id);
        }

        /**
         * Prefers a non-blank translation key, then the display name, then the id.
         */
        public Component displayComponent() {
            if (translationKey != null && !translationKey.isBlank()) {
                return Component.translatable(translationKey);
            }
            return Component.literal(displayName == null || displayName.isBlank() ? id : displayName);
        }

        /**
         * Keeps only the low 24 RGB bits, so 0xFF336699 gives "#336699".
         */
        public String colorHex() {
            return String.format("#%06X", color & 0xFFFFFF);
        }

        public ItemStack iconStack() {
            // An unparsable or unregistered icon id yields a paper stack.
            ResourceLocation id = ResourceLocation.tryParse(icon);
            if (id == null) {
                return new ItemStack(Items.PAPER);
            }
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            return item.map(ItemStack::new).orElseGet(() -> new ItemStack(Items.PAPER));
        }
    }
}
