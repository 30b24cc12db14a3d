// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): ids of the game's own HUD layers.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
	public static final ResourceLocation BOSS_OVERLAY = ResourceLocation.withDefaultNamespace("boss_overlay");

	private VanillaGuiLayers() {
	}
}
