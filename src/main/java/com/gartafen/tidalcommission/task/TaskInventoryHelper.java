package com.gartafen.tidalcommission.task;

import com.gartafen.tidalcommission.api.reward.CommissionRewardTypes;
import com.gartafen.tidalcommission.task.model.TaskCost;
import com.gartafen.tidalcommission.task.model.TaskRequirement;
import com.gartafen.tidalcommission.task.model.TaskReward;

import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Inventory checks and changes for costs, requirements and rewards. Every scan covers the whole
 * inventory in slot order. The requirement methods take any Player, because the client uses them
 * to show progress.
 */
public final class TaskInventoryHelper {
	private TaskInventoryHelper() {
	}

	/**
	 * A count of 0 or less needs nothing and always passes.
	 */
	public static boolean hasItem(ServerPlayer player, Item item, int count) {
		if (count <= 0) {
			return true;
		}
		return count(player, stack -> stack.is(item)) >= count;
	}

	/**
	 * Takes from stacks in slot order until the count is met. If too few items exist, whatever is
	 * there is taken.
	 */
	public static void consumeItem(ServerPlayer player, Item item, int count) {
		consume(player, stack -> stack.is(item), count);
	}

	/**
	 * A null cost, or a count of 0 or less, passes. An id that does not parse or names no item
	 * fails.
	 */
	public static boolean hasCost(ServerPlayer player, TaskCost cost) {
		if (cost == null || cost.count() <= 0) {
			return true;
		}
		Item item = resolveItem(cost.itemId());
		return item != null && hasItem(player, item, cost.count());
	}

	/**
	 * Does nothing for a null cost or an id that names no item.
	 */
	public static void consumeCost(ServerPlayer player, TaskCost cost) {
		if (cost == null || cost.count() <= 0) {
			return;
		}
		Item item = resolveItem(cost.itemId());
		if (item != null) {
			consumeItem(player, item, cost.count());
		}
	}

	public static boolean hasRequirement(Player player, TaskRequirement requirement) {
		return requirement != null && countRequirement(player, requirement) >= requirement.count();
	}

	/**
	 * Matching items carried, not capped at the required count. Requirements other than item and
	 * tag count 0.
	 */
	public static int countRequirement(Player player, TaskRequirement requirement) {
		Predicate<ItemStack> matcher = matcher(player, requirement);
		return matcher == null ? 0 : count(player, matcher);
	}

	public static void consumeRequirement(Player player, TaskRequirement requirement) {
		if (requirement != null) {
			consumeRequirementUpTo(player, requirement, requirement.count());
		}
	}

	/**
	 * Takes at most max matching items and returns how many were taken, so a deposit can be
	 * topped up from what the player carries.
	 */
	public static int consumeRequirementUpTo(Player player, TaskRequirement requirement, int max) {
		Predicate<ItemStack> matcher = matcher(player, requirement);
		return matcher == null ? 0 : consume(player, matcher, max);
	}

	/**
	 * Grants any reward type (item, experience, command or an added type).
	 */
	public static void giveReward(ServerPlayer player, TaskReward reward) {
		CommissionRewardTypes.grant(player, reward);
	}

	/**
	 * The built-in item reward: a random count from minCount to maxCount of the item. What the
	 * inventory cannot take is dropped at the player. An unknown item gives nothing.
	 */
	public static void giveItemReward(ServerPlayer player, TaskReward reward) {
		if (player == null || reward == null) {
			return;
		}
		Item item = resolveItem(reward.itemId());
		if (item == null) {
			return;
		}
		ItemStack rewardStack = new ItemStack(item, CommissionRewardTypes.randomAmount(player, reward));
		if (!player.getInventory().add(rewardStack)) {
			player.drop(rewardStack, false);
		}
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Item requirements match the item and then the requirement's component rules; tag
	 * requirements match the item tag, with or without a leading '#'. Returns null for other
	 * types and for targets that do not parse.
	 */
	private static Predicate<ItemStack> matcher(Player player, TaskRequirement requirement) {
		if (player == null || requirement == null || !requirement.isInventoryRequirement()) {
			return null;
		}
		String target = requirement.target() == null ? "" : requirement.target().trim();
		if (TaskRequirement.TYPE_TAG.equalsIgnoreCase(requirement.type())) {
			ResourceLocation id = ResourceLocation.tryParse(target.startsWith("#") ? target.substring(1) : target);
			if (id == null) {
				return null;
			}
			TagKey<Item> tag = TagKey.create(Registries.ITEM, id);
			return stack -> stack.is(tag);
		}
		Item item = resolveItem(target);
		if (item == null) {
			return null;
		}
		// TaskItemData.matches accepts any stack in ITEM_ONLY mode, so the item is compared first.
		return stack -> stack.is(item) && TaskItemData.matches(stack, requirement, player.registryAccess());
	}

	private static int count(Player player, Predicate<ItemStack> matcher) {
		int found = 0;
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.isEmpty() && matcher.test(stack)) {
				found += stack.getCount();
			}
		}
		return found;
	}

	/**
	 * Shrinks matching stacks in slot order and returns how many items were taken. On the server
	 * the change is broadcast so the client sees it at once.
	 */
	private static int consume(Player player, Predicate<ItemStack> matcher, int max) {
		int remaining = Math.max(0, max);
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (stack.isEmpty() || !matcher.test(stack)) {
				continue;
			}
			int taken = Math.min(remaining, stack.getCount());
			stack.shrink(taken);
			remaining -= taken;
		}
		int consumed = Math.max(0, max) - remaining;
		if (consumed > 0) {
			inventory.setChanged();
			if (player instanceof ServerPlayer serverPlayer) {
				serverPlayer.containerMenu.broadcastChanges();
			}
		}
		return consumed;
	}

	/**
	 * Null for an id that does not parse, names no item or names air.
	 */
	private static Item resolveItem(String itemId) {
		ResourceLocation id = ResourceLocation.tryParse(itemId == null ? "" : itemId.trim());
		if (id == null) {
			return null;
		}
		Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
		return item == null || item == Items.AIR ? null : item;
	}
}
