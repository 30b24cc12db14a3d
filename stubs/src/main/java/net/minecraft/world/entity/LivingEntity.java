// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): an entity with health, hands and a killer.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
	private LivingEntity lastHurtByMob;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}

	/** Who gets credit for killing this entity: the last one that hurt it, if any. */
	public LivingEntity getKillCredit() {
		return lastHurtByMob;
	}

	public void setLastHurtByMob(LivingEntity attacker) {
		this.lastHurtByMob = attacker;
	}

	public ItemStack getItemInHand(InteractionHand hand) {
		return ItemStack.EMPTY;
	}

	public ItemStack getMainHandItem() {
		return getItemInHand(InteractionHand.MAIN_HAND);
	}
}
