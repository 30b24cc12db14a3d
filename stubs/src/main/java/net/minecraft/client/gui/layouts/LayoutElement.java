// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): an element with a position and a size.
package net.minecraft.client.gui.layouts;

public interface LayoutElement {
	void setX(int x);

	void setY(int y);

	int getX();

	int getY();

	int getWidth();

	int getHeight();
}
