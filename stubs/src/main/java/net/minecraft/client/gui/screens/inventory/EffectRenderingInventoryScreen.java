// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a container screen that would show potion effects.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public abstract class EffectRenderingInventoryScreen<T> extends AbstractContainerScreen<T> {
	protected EffectRenderingInventoryScreen(Component title) {
		super(title);
	}
}
