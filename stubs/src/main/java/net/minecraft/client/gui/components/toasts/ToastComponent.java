// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the toasts on show, stacked down the top right corner.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
	/** Stand-in: told of every toast added (null for none), e.g. to print it. */
	public static Consumer<Toast> toastSink;

	private final Minecraft minecraft;
	private final List<Shown> shown = new ArrayList<>();

	public ToastComponent(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public void addToast(Toast toast) {
		shown.add(new Shown(toast, Util.getMillis()));
		if (toastSink != null) {
			toastSink.accept(toast);
		}
	}

	public Minecraft getMinecraft() {
		return minecraft;
	}

	public double getNotificationDisplayTimeMultiplier() {
		return 1.0;
	}

	/** Stand-in: draws each toast below the previous one at the right edge; drops the ones that answer HIDE. */
	public void render(GuiGraphics graphics) {
		long now = Util.getMillis();
		int y = 0;
		for (Shown entry : List.copyOf(shown)) {
			graphics.pose().pushPose();
			graphics.pose().translate(graphics.guiWidth() - entry.toast().width(), y, 0.0F);
			Toast.Visibility visibility = entry.toast().render(graphics, this, now - entry.since());
			graphics.pose().popPose();
			if (visibility == Toast.Visibility.HIDE) {
				shown.remove(entry);
			} else {
				y += entry.toast().height();
			}
		}
	}

	/** Stand-in: the toasts on show, oldest first. */
	public List<Toast> toasts() {
		return shown.stream().map(Shown::toast).toList();
	}

	private record Shown(Toast toast, long since) {
	}
}
