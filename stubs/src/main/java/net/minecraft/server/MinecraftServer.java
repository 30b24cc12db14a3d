// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the logical server: players, overworld, world folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer {
	private final Path worldPath;
	private final ServerLevel overworld;
	private final PlayerList playerList;
	private Commands commands;

	protected MinecraftServer(Path worldPath) {
		this(worldPath, new HashMap<>());
	}

	/** Stand-in: a server whose overworld reloads the SavedData tags of an earlier run. */
	protected MinecraftServer(Path worldPath, Map<String, CompoundTag> savedData) {
		this.worldPath = worldPath;
		this.overworld = new ServerLevel(this, new DimensionDataStorage(savedData));
		this.playerList = new PlayerList(this);
	}

	/** One Commands (dispatcher) per server, made on first use. */
	public Commands getCommands() {
		if (commands == null) {
			commands = new Commands();
		}
		return commands;
	}

	/** The server console as a command source (permission level 4). */
	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(this);
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public ServerLevel overworld() {
		return overworld;
	}

	public RegistryAccess.Frozen registryAccess() {
		return RegistryAccess.BUILTIN;
	}

	public Path getWorldPath(LevelResource resource) {
		return worldPath.resolve(resource.getId()).normalize();
	}

	/** Stand-in: one server tick: the overworld's clock, then tick() on every player. */
	public void tickServer() {
		overworld.tickTime();
		for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
			player.tick();
		}
	}
}
