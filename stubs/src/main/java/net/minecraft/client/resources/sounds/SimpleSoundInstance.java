// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a plain sound with volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
	private final SoundEvent sound;
	private final float volume;
	private final float pitch;

	private SimpleSoundInstance(SoundEvent sound, float volume, float pitch) {
		this.sound = sound;
		this.volume = volume;
		this.pitch = pitch;
	}

	/** A GUI sound (not placed in the world). */
	public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
		return new SimpleSoundInstance(sound, volume, pitch);
	}

	@Override
	public ResourceLocation getLocation() {
		return sound.getLocation();
	}

	@Override
	public String toString() {
		return "SimpleSoundInstance[" + sound.getLocation() + ", volume " + volume + ", pitch " + pitch + "]";
	}
}
