/*
 * Public add-on API that reports objective progress for a player, looked up by the type's resource
 * id and forwarded under its serialized id; unknown types are ignored.
 */
package com.gartafen.tidalcommission.api.objective;

import com.gartafen.tidalcommission.server.ServerBoardManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class CommissionObjectiveProgress {
	private CommissionObjectiveProgress() {
	}

	public static void add(ServerPlayer player, ResourceLocation objectiveType, String target, int amount) {
		CommissionObjectiveTypes.find(objectiveType)
				.ifPresent(type -> ServerBoardManager.recordObjectiveProgress(player, type.serializedId(), target, amount));
	}

	public static void complete(ServerPlayer player, ResourceLocation objectiveType, String target) {
		// Reports Integer.MAX_VALUE, which is at least as large as any int requirement count.
		add(player, objectiveType, target, Integer.MAX_VALUE);
	}
}
