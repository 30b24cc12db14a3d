// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a pop-up in the top right corner.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
	/** Drawn each frame with the time since it showed; HIDE removes it. */
	Visibility render(GuiGraphics graphics, ToastComponent toastComponent, long timeSinceVisible);

	default int width() {
		return 160;
	}

	default int height() {
		return 32;
	}

	enum Visibility {
		SHOW,
		HIDE
	}
}
