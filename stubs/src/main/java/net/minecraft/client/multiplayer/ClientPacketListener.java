// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client's connection; commands go to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
	private final ServerPlayer player;

	/** Stand-in: the connection of the client that plays as this server player. */
	public ClientPacketListener(ServerPlayer player) {
		this.player = player;
	}

	/** Runs the command line (without the slash) on the server, as the player. */
	public void sendCommand(String command) {
		player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
	}
}
