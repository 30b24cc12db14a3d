// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): keys of the vanilla biomes the mod, its data and tests name.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps only thirteen biome keys, far fewer than Minecraft's Biomes, and adds createRegistry,
 * which the real class lacks; it fills a new MappedRegistry with an empty Biome for each key, in
 * declaration order.
 */
public final class Biomes {
	private static final List<ResourceKey<Biome>> ALL = new ArrayList<>();

	public static final ResourceKey<Biome> PLAINS = register("plains");
	public static final ResourceKey<Biome> FOREST = register("forest");
	public static final ResourceKey<Biome> SWAMP = register("swamp");
	public static final ResourceKey<Biome> MANGROVE_SWAMP = register("mangrove_swamp");
	public static final ResourceKey<Biome> BEACH = register("beach");
	public static final ResourceKey<Biome> OCEAN = register("ocean");
	public static final ResourceKey<Biome> DEEP_OCEAN = register("deep_ocean");
	public static final ResourceKey<Biome> WARM_OCEAN = register("warm_ocean");
	public static final ResourceKey<Biome> RIVER = register("river");
	public static final ResourceKey<Biome> DESERT = register("desert");
	public static final ResourceKey<Biome> DEEP_DARK = register("deep_dark");
	public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes");
	public static final ResourceKey<Biome> TAIGA = register("taiga");

	private Biomes() {
	}

	private static ResourceKey<Biome> register(String name) {
		ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
		ALL.add(key);
		return key;
	}

	/** Stand-in: a biome registry holding these biomes (the game builds it from data packs). */
	public static Registry<Biome> createRegistry() {
		MappedRegistry<Biome> registry = new MappedRegistry<>(Registries.BIOME);
		ALL.forEach(key -> registry.register(key.location(), new Biome()));
		return registry;
	}
}
