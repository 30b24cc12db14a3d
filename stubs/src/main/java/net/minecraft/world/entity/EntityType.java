// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): entity kinds (the vanilla ones the mod, its data and tests name).
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
	public static final EntityType<Player> PLAYER = register("player", (type, level) -> null);
	public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new);
	/**
	 * Zombie, skeleton and the other hostile kinds here each build a plain Mob, while the game
	 * gives each its own entity class.
	 */
	public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new);
	public static final EntityType<Mob> SKELETON = register("skeleton", Mob::new);
	public static final EntityType<Mob> CREEPER = register("creeper", Mob::new);
	public static final EntityType<Mob> SPIDER = register("spider", Mob::new);
	public static final EntityType<Mob> DROWNED = register("drowned", Mob::new);
	public static final EntityType<Mob> GUARDIAN = register("guardian", Mob::new);
	public static final EntityType<Mob> ELDER_GUARDIAN = register("elder_guardian", Mob::new);
	public static final EntityType<Mob> PILLAGER = register("pillager", Mob::new);
	public static final EntityType<Mob> ENDERMAN = register("enderman", Mob::new);
	public static final EntityType<Mob> BLAZE = register("blaze", Mob::new);
	public static final EntityType<Mob> WITHER_SKELETON = register("wither_skeleton", Mob::new);
	public static final EntityType<Mob> HUSK = register("husk", Mob::new);
	public static final EntityType<Mob> WARDEN = register("warden", Mob::new);

	private final EntityFactory<T> factory;

	public EntityType(EntityFactory<T> factory) {
		this.factory = factory;
	}

	private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory) {
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), new EntityType<>(factory));
	}

	/** Stand-in: a new entity of this type in the level (null for players, which log in instead). */
	public T create(Level level) {
		// The factory always runs here, whereas the game returns null for a type whose feature
		// flags the level has not enabled.
		return factory.create(this, level);
	}

	/** "entity.<namespace>.<path>" from its registry id. */
	public String getDescriptionId() {
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
		return "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
	}

	public Component getDescription() {
		return Component.translatable(getDescriptionId());
	}

	@Override
	public String toString() {
		return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
	}

	@FunctionalInterface
	public interface EntityFactory<T extends Entity> {
		T create(EntityType<T> type, Level level);
	}
}
