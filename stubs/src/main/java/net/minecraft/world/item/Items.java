// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the vanilla items the mod, its data and tests name.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
	public static final Item AIR = register("air");
	public static final Item CLOCK = register("clock");
	public static final Item EMERALD = register("emerald");
	public static final Item PAPER = register("paper");
	public static final Item REDSTONE = register("redstone");
	public static final Item GOLD_INGOT = register("gold_ingot");
	public static final Item IRON_INGOT = register("iron_ingot");
	public static final Item DIAMOND = register("diamond");
	public static final Item OBSIDIAN = register("obsidian");
	public static final Item CRYING_OBSIDIAN = register("crying_obsidian");
	public static final Item ENDER_PEARL = register("ender_pearl", 16);
	public static final Item AMETHYST_SHARD = register("amethyst_shard");
	public static final Item PUFFERFISH = register("pufferfish");
	public static final Item NETHERITE_SCRAP = register("netherite_scrap");
	public static final Item INK_SAC = register("ink_sac");
	public static final Item GUNPOWDER = register("gunpowder");
	public static final Item EXPERIENCE_BOTTLE = register("experience_bottle");
	public static final Item ENDER_EYE = register("ender_eye");
	public static final Item END_CRYSTAL = register("end_crystal");
	public static final Item BOOK = register("book");
	public static final Item BLAZE_POWDER = register("blaze_powder");
	public static final Item BLAZE_ROD = register("blaze_rod");
	public static final Item ANCIENT_DEBRIS = register("ancient_debris");
	public static final Item BREAD = register("bread");
	public static final Item WHEAT = register("wheat");
	public static final Item PUMPKIN = register("pumpkin");
	public static final Item RAIL = register("rail");
	public static final Item STRING = register("string");
	public static final Item CANDLE = register("candle");
	public static final Item SLIME_BALL = register("slime_ball");
	public static final Item WHITE_WOOL = register("white_wool");
	public static final Item CHAIN = register("chain");
	public static final Item OAK_LOG = register("oak_log");
	public static final Item SPRUCE_LOG = register("spruce_log");
	public static final Item BIRCH_LOG = register("birch_log");
	public static final Item OAK_PLANKS = register("oak_planks");
	public static final Item COPPER_INGOT = register("copper_ingot");
	public static final Item COD = register("cod");
	public static final Item SALMON = register("salmon");
	public static final Item KELP = register("kelp");
	public static final Item PRISMARINE_SHARD = register("prismarine_shard");
	public static final Item NAUTILUS_SHELL = register("nautilus_shell");
	public static final Item ROTTEN_FLESH = register("rotten_flesh");
	public static final Item BONE = register("bone");
	public static final Item COAL = register("coal");
	public static final Item LEATHER = register("leather");
	public static final Item STICK = register("stick");
	public static final Item COBBLESTONE = register("cobblestone");
	public static final Item IRON_NUGGET = register("iron_nugget");
	public static final Item LANTERN = register("lantern");
	public static final Item TORCH = register("torch");
	public static final Item ECHO_SHARD = register("echo_shard");
	public static final Item SCULK = register("sculk");

	private Items() {
	}

	private static Item register(String name) {
		return register(name, 64);
	}

	/**
	 * Every entry is a plain Item with only a stack size, so obsidian, pumpkin, torch and other
	 * blocks are not block items, and bread, cod or rotten flesh carry no food component as they
	 * do in the game.
	 */
	private static Item register(String name, int maxStackSize) {
		return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), new Item(new Item.Properties().stacksTo(maxStackSize)));
	}
}
