// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a widget's hover text (never drawn).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
	private final Component message;

	private Tooltip(Component message) {
		this.message = message;
	}

	public static Tooltip create(Component message) {
		return new Tooltip(message);
	}

	@Override
	public String toString() {
		return "Tooltip[" + message.getString() + "]";
	}
}
