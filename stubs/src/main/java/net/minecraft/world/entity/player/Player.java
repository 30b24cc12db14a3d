// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a player: profile, inventory, messages, mode.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	/** Stand-in: told of every message any player receives (null for none), e.g. to print it. */
	public static BiConsumer<Player, Message> messageSink;

	public AbstractContainerMenu containerMenu = new AbstractContainerMenu() {
	};
	public int totalExperience;
	private final GameProfile profile;
	private final Inventory inventory;
	private final ItemCooldowns cooldowns = new ItemCooldowns();
	private final List<Message> messages = new ArrayList<>();
	private boolean creative;

	public Player(Level level, GameProfile profile) {
		this(level, profile, null);
	}

	/** Stand-in: a player over an existing inventory (a client view sharing the server's). */
	public Player(Level level, GameProfile profile, Inventory inventory) {
		super(EntityType.PLAYER, level);
		this.profile = profile;
		this.inventory = inventory != null ? inventory : new Inventory(this);
		setUUID(profile.getId());
	}

	public GameProfile getGameProfile() {
		return profile;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public ItemCooldowns getCooldowns() {
		return cooldowns;
	}

	@Override
	public ItemStack getItemInHand(InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.getItem(Inventory.SLOT_OFFHAND);
	}

	@Override
	public Component getDisplayName() {
		return Component.literal(profile.getName());
	}

	public boolean isCreative() {
		return creative;
	}

	/** Stand-in: switches between creative and survival. */
	public void setCreative(boolean creative) {
		this.creative = creative;
	}

	public void giveExperiencePoints(int points) {
		totalExperience += points;
	}

	/** Drops the stack at the player's feet: kept in the level's droppedItems(); null for an empty stack. */
	public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
		if (stack.isEmpty()) {
			return null;
		}
		ItemEntity entity = new ItemEntity(level(), stack);
		entity.setPos(blockPosition());
		level().droppedItems().add(entity);
		return entity;
	}

	/** Kept in messages() and passed to messageSink; overlay means the action bar. */
	public void displayClientMessage(Component text, boolean overlay) {
		Message message = new Message(text, overlay);
		messages.add(message);
		if (messageSink != null) {
			messageSink.accept(this, message);
		}
	}

	/** A chat message. */
	public void sendSystemMessage(Component text) {
		displayClientMessage(text, false);
	}

	/** Stand-in: every message this player received, oldest first. */
	public List<Message> messages() {
		return messages;
	}

	/** Also counts down item cooldowns. */
	@Override
	public void tick() {
		super.tick();
		cooldowns.tick();
	}

	/** Stand-in: a received message, for chat or the action bar. */
	public record Message(Component text, boolean actionBar) {
	}
}
