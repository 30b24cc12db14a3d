// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): keeps the focused child of a container.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
	private GuiEventListener focused;
	private boolean isFocused;

	@Override
	public GuiEventListener getFocused() {
		return focused;
	}

	/** The old child loses the focus, the new one (null for none) gets it. */
	@Override
	public void setFocused(GuiEventListener focused) {
		if (this.focused != null && this.focused != focused) {
			this.focused.setFocused(false);
		}
		if (focused != null) {
			focused.setFocused(true);
		}
		this.focused = focused;
	}

	@Override
	public void setFocused(boolean focused) {
		this.isFocused = focused;
	}

	@Override
	public boolean isFocused() {
		return isFocused;
	}
}
