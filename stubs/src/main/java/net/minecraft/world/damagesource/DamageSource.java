// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): what caused damage.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
	private final Entity entity;

	/** Stand-in: damage caused by this entity (null for none). */
	public DamageSource(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}
}
