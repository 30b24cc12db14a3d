// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a biome (no climate or features here).
package net.minecraft.world.level.biome;

public final class Biome {
}
