// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): something drawn every frame.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
	void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
