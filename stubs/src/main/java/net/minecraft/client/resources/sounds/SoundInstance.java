// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
	ResourceLocation getLocation();
}
