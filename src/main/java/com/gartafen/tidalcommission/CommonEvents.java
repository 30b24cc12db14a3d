/*
 * Server-side player lifecycle hooks for commissions. On login it returns expired rewards, runs
 * onboarding and gives a starter board once. On clone it copies board, task history, codex stats,
 * onboarding data and the starter flag to the new player entity. On a death it credits the killing
 * server player with an entity kill.
 */
package com.gartafen.tidalcommission;

import com.gartafen.tidalcommission.compat.CuriosCompat;
import com.gartafen.tidalcommission.config.CommissionConfig;
import com.gartafen.tidalcommission.registry.ModItems;
import com.gartafen.tidalcommission.server.CommissionCodexStats;
import com.gartafen.tidalcommission.server.OnboardingTasks;
import com.gartafen.tidalcommission.server.PlayerCommissionSavedData;
import com.gartafen.tidalcommission.server.PlayerTaskHistory;
import com.gartafen.tidalcommission.server.ServerBoardManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class CommonEvents {
	/**
	 * Set once the starter board is handled, whether it was given or already owned, so later
	 * logins skip the check.
	 */
	private static final String STARTER_BOARD_GIVEN_KEY = "tidalcommission.starter_board_given";

	private CommonEvents() {
	}

	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		Player player = event.getEntity();
		// This part runs on every server-side login, whatever the starter-board config says.
		if (!player.level().isClientSide && player instanceof ServerPlayer serverPlayer) {
			PlayerCommissionSavedData data = PlayerCommissionSavedData.get(serverPlayer.server);
			data.returnExpiredRewardsTo(serverPlayer);
			OnboardingTasks.onLogin(serverPlayer);
		}
		if (player.level().isClientSide || !CommissionConfig.get().items().starterItems().giveCommissionBoardOnFirstJoin()) {
			return;
		}
		CompoundTag data = player.getPersistentData();
		if (data.getBoolean(STARTER_BOARD_GIVEN_KEY)) {
			return;
		}
		// A player who already has a board, in the inventory or a Curios slot, is only marked and
		// never gets a second one.
		if (hasCommissionBoard(player)) {
			data.putBoolean(STARTER_BOARD_GIVEN_KEY, true);
			return;
		}

		ItemStack board = new ItemStack(ModItems.COMMISSION_BOARD.get());
		// add returns false when the board does not fit; it is then dropped in the world instead.
		if (!player.getInventory().add(board)) {
			player.drop(board, false);
		}
		data.putBoolean(STARTER_BOARD_GIVEN_KEY, true);
		if (player instanceof ServerPlayer serverPlayer) {
			ServerBoardManager.sendCurrentState(serverPlayer);
		}
	}

	public static void onPlayerClone(PlayerEvent.Clone event) {
		Player original = event.getOriginal();
		Player clone = event.getEntity();
		if (clone.level().isClientSide) {
			return;
		}
		ServerBoardManager.copyPersistentBoardData(original, clone);
		PlayerTaskHistory.copyPersistentData(original, clone);
		CommissionCodexStats.copyPersistentData(original, clone);
		if (original instanceof ServerPlayer originalServerPlayer && clone instanceof ServerPlayer cloneServerPlayer) {
			OnboardingTasks.copyPersistentData(originalServerPlayer, cloneServerPlayer);
		}
		CompoundTag originalData = original.getPersistentData();
		// Copied only when present, so no explicit false is written for players who never had the
		// flag.
		if (originalData.contains(STARTER_BOARD_GIVEN_KEY)) {
			clone.getPersistentData().putBoolean(STARTER_BOARD_GIVEN_KEY, originalData.getBoolean(STARTER_BOARD_GIVEN_KEY));
		}
	}

	public static void onLivingDeath(LivingDeathEvent event) {
		// The damage source's causing entity wins, such as the shooter of an arrow; otherwise the
		// victim's kill credit is used, and deaths credited to no server player are not recorded.
		ServerPlayer player = event.getSource().getEntity() instanceof ServerPlayer directPlayer
				? directPlayer
				: event.getEntity().getKillCredit() instanceof ServerPlayer creditedPlayer ? creditedPlayer : null;
		if (player != null) {
			ServerBoardManager.recordEntityKill(player, event.getEntity().getType());
		}
	}

	private static boolean hasCommissionBoard(Player player) {
		Inventory inventory = player.getInventory();
		// getContainerSize covers the main slots, armor and offhand.
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			if (inventory.getItem(slot).is(ModItems.COMMISSION_BOARD.get())) {
				return true;
			}
		}
		return CuriosCompat.hasCommissionBoardEquipped(player);
	}
}
