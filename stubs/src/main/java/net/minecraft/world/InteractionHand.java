// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): which hand an action uses.
package net.minecraft.world;

public enum InteractionHand {
	MAIN_HAND,
	OFF_HAND
}
