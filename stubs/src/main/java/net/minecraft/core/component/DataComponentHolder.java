// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): something that carries data components.
package net.minecraft.core.component;

public interface DataComponentHolder {
	/** The component's value, or null when absent. */
	<T> T get(DataComponentType<? extends T> type);
}
