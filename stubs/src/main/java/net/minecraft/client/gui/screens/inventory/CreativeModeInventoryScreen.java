// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the creative inventory screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<AbstractContainerMenu> {
	public CreativeModeInventoryScreen(Player player) {
		super(Component.empty());
	}
}
