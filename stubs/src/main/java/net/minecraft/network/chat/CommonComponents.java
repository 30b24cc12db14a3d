// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): shared UI texts.
package net.minecraft.network.chat;

public final class CommonComponents {
	public static final Component GUI_DONE = Component.translatable("gui.done");

	private CommonComponents() {
	}
}
