// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): read access to a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;

public interface LevelReader {
	Holder<Biome> getBiome(BlockPos pos);

	RegistryAccess registryAccess();
}
