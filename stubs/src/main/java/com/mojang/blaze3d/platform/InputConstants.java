// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): input kinds a key mapping can be bound to.
package com.mojang.blaze3d.platform;

public final class InputConstants {
	private InputConstants() {
	}

	public enum Type {
		KEYSYM,
		SCANCODE,
		MOUSE
	}
}
