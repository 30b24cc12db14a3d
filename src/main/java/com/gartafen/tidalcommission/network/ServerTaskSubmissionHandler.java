package com.gartafen.tidalcommission.network;

import com.gartafen.tidalcommission.server.ServerBoardManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server handler for SubmitTaskPayload. ServerBoardManager.submitTask checks the slot, takes the
 * items, grants the rewards and sends the board state back.
 */
public final class ServerTaskSubmissionHandler {
    private ServerTaskSubmissionHandler() {
    }

    public static void handle(SubmitTaskPayload payload, IPayloadContext context) {
        // Runs on the main server thread, like the other board handlers.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ServerBoardManager.submitTask(player, payload);
            }
        });
    }
}
