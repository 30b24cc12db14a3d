/*
 * Server-side API that opens the commission board for a player by sending the open-screen packet
 * and then the current board state.
 */
package com.gartafen.tidalcommission.api;

import com.gartafen.tidalcommission.network.OpenBoardScreenPayload;
import com.gartafen.tidalcommission.server.ServerBoardManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CommissionAccess {
	private CommissionAccess() {
	}

	public static void open(ServerPlayer player) {
		// A null player is ignored silently.
		if (player == null) {
			return;
		}
		PacketDistributor.sendToPlayer(player, new OpenBoardScreenPayload(0));
		ServerBoardManager.sendCurrentState(player);
	}
}
