// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): anything that lives in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public abstract class Entity {
	public int tickCount;
	private final EntityType<?> type;
	private final Level level;
	private final RandomSource random = RandomSource.create();
	private final CompoundTag persistentData = new CompoundTag();
	private UUID uuid = UUID.randomUUID();
	private BlockPos position = BlockPos.ZERO;

	protected Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
	}

	public EntityType<?> getType() {
		return type;
	}

	public Level level() {
		return level;
	}

	public RegistryAccess registryAccess() {
		return level.registryAccess();
	}

	public UUID getUUID() {
		return uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public BlockPos blockPosition() {
		return position;
	}

	/** Stand-in: moves the entity (there is no movement otherwise). */
	public void setPos(BlockPos position) {
		this.position = position;
	}

	public RandomSource getRandom() {
		return random;
	}

	/** NeoForge's per-entity data that mods keep (copied by the mod itself on respawn). */
	public CompoundTag getPersistentData() {
		return persistentData;
	}

	public Component getDisplayName() {
		return type.getDescription();
	}

	public boolean hasPermissions(int level) {
		return false;
	}

	/** One game tick. */
	public void tick() {
		tickCount++;
	}
}
