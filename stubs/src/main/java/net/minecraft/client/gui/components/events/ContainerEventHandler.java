// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): passes input on to child listeners.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {
	List<? extends GuiEventListener> children();

	GuiEventListener getFocused();

	void setFocused(GuiEventListener focused);

	/** The first child under the mouse that takes the click gets it, and the focus. */
	@Override
	default boolean mouseClicked(double mouseX, double mouseY, int button) {
		for (GuiEventListener child : List.copyOf(children())) {
			if (child.isMouseOver(mouseX, mouseY) && child.mouseClicked(mouseX, mouseY, button)) {
				setFocused(child);
				return true;
			}
		}
		return false;
	}

	@Override
	default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		for (GuiEventListener child : List.copyOf(children())) {
			if (child.isMouseOver(mouseX, mouseY)) {
				return child.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
			}
		}
		return false;
	}

	@Override
	default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		GuiEventListener focused = getFocused();
		return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	default boolean charTyped(char codePoint, int modifiers) {
		GuiEventListener focused = getFocused();
		return focused != null && focused.charTyped(codePoint, modifiers);
	}
}
