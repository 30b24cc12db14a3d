// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): plays nothing; remembers the last sound asked for.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
	private SoundInstance lastPlayed;

	public void play(SoundInstance sound) {
		lastPlayed = sound;
	}

	/** Stand-in: the last sound played, or null. */
	public SoundInstance lastPlayed() {
		return lastPlayed;
	}
}
