// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client's player, mirroring a server player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	public final ClientPacketListener connection;
	private final ServerPlayer serverPlayer;

	/** Stand-in: same profile and UUID; the server player's inventory is shared as the synced view. */
	public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
		super(level, serverPlayer.getGameProfile(), serverPlayer.getInventory());
		this.serverPlayer = serverPlayer;
		this.connection = new ClientPacketListener(serverPlayer);
	}

	/** The game mode is synced from the server. */
	@Override
	public boolean isCreative() {
		return serverPlayer.isCreative();
	}
}
