// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the HUD's layer type.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
	@FunctionalInterface
	public interface Layer {
		void render(GuiGraphics graphics, DeltaTracker deltaTracker);
	}
}
