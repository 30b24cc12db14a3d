// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a kind of item data component (see DataComponents).
package net.minecraft.core.component;

/** Identified by its id in BuiltInRegistries.DATA_COMPONENT_TYPE; compared by identity. */
public interface DataComponentType<T> {
}
