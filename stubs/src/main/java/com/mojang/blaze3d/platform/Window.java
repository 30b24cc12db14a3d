// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a fixed 1920x1080 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public final class Window {
	private static final int WIDTH = 1920;
	private static final int HEIGHT = 1080;
	private static final int GUI_SCALE = 2;

	public double getGuiScale() {
		return GUI_SCALE;
	}

	public int getGuiScaledWidth() {
		return WIDTH / GUI_SCALE;
	}

	public int getGuiScaledHeight() {
		return HEIGHT / GUI_SCALE;
	}
}
