// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): an item stack lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
	private ItemStack item = ItemStack.EMPTY;

	public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
		super(type, level);
	}

	public ItemEntity(Level level, ItemStack item) {
		this(EntityType.ITEM, level);
		this.item = item;
	}

	public ItemStack getItem() {
		return item;
	}
}
