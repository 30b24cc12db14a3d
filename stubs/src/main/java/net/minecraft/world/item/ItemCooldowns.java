// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): per-player item cooldowns, counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
	private final Map<Item, Integer> remaining = new HashMap<>();

	public void addCooldown(Item item, int ticks) {
		if (ticks > 0) {
			remaining.put(item, ticks);
		}
	}

	public boolean isOnCooldown(Item item) {
		return remaining.containsKey(item);
	}

	/** One game tick: every cooldown counts down and ends at zero. */
	public void tick() {
		remaining.replaceAll((item, ticks) -> ticks - 1);
		remaining.values().removeIf(ticks -> ticks <= 0);
	}
}
