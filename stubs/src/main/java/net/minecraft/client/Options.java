// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client options the mod reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

public class Options {
	public final KeyMapping keyInventory =
			new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, "key.categories.inventory");
	/** F1: the HUD is hidden. */
	public boolean hideGui;
}
