// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the players logged in to the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new ArrayList<>();

	public PlayerList(MinecraftServer server) {
		this.server = server;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public List<ServerPlayer> getPlayers() {
		return Collections.unmodifiableList(players);
	}

	public ServerPlayer getPlayer(UUID id) {
		return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
	}

	public ServerPlayer getPlayerByName(String name) {
		return players.stream().filter(player -> player.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	/** Stand-in: logs the player in (no event is posted here). */
	public void addPlayer(ServerPlayer player) {
		players.add(player);
	}

	public void removePlayer(ServerPlayer player) {
		players.remove(player);
	}

	/** To every player, in chat or (overlay) on the action bar. */
	public void broadcastSystemMessage(Component message, boolean overlay) {
		for (ServerPlayer player : List.copyOf(players)) {
			player.displayClientMessage(message, overlay);
		}
	}
}
