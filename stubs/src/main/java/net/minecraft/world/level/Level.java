// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a world: side, time, biomes and dropped items.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public abstract class Level implements LevelReader {
	public final boolean isClientSide;
	private final RegistryAccess registryAccess;
	protected long gameTime;
	protected long dayTime;
	private final Map<BlockPos, ResourceKey<Biome>> biomes = new HashMap<>();
	private final List<ItemEntity> droppedItems = new ArrayList<>();

	protected Level(boolean isClientSide, RegistryAccess registryAccess) {
		this.isClientSide = isClientSide;
		this.registryAccess = registryAccess;
	}

	public boolean isClientSide() {
		return isClientSide;
	}

	public long getGameTime() {
		return gameTime;
	}

	public long getDayTime() {
		return dayTime;
	}

	@Override
	public RegistryAccess registryAccess() {
		return registryAccess;
	}

	/** The biome set at this position (plains unless set). */
	@Override
	public Holder<Biome> getBiome(BlockPos pos) {
		return biomeRegistry().getHolder(biomes.getOrDefault(pos, Biomes.PLAINS)).orElseThrow();
	}

	/** Stand-in: what the world generator would decide; throws for a biome not in the registry. */
	public void setBiome(BlockPos pos, ResourceKey<Biome> biome) {
		if (biomeRegistry().getHolder(biome).isEmpty()) {
			throw new IllegalArgumentException("Unknown biome " + biome.location());
		}
		biomes.put(pos, biome);
	}

	private Registry<Biome> biomeRegistry() {
		return registryAccess.registryOrThrow(Registries.BIOME);
	}

	/** Stand-in: the item entities dropped into this level, oldest first. */
	public List<ItemEntity> droppedItems() {
		return droppedItems;
	}
}
