// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): who runs a command: a player or the server console.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.slf4j.Logger;

public class CommandSourceStack {
	private static final Logger LOGGER = LogUtils.getLogger();
	private final MinecraftServer server;
	private final ServerPlayer player;
	private final int permission;
	private final boolean silent;

	/** Stand-in: the player as a source, with the player's permission level. */
	public CommandSourceStack(ServerPlayer player) {
		this(player.server, player, player.getPermissionLevel(), false);
	}

	/** Stand-in: the server console, permission level 4. */
	public CommandSourceStack(MinecraftServer server) {
		this(server, null, 4, false);
	}

	private CommandSourceStack(MinecraftServer server, ServerPlayer player, int permission, boolean silent) {
		this.server = server;
		this.player = player;
		this.permission = permission;
		this.silent = silent;
	}

	public MinecraftServer getServer() {
		return server;
	}

	/** The player, or null for the console. */
	public ServerPlayer getPlayer() {
		return player;
	}

	public Entity getEntity() {
		return player;
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (player == null) {
			throw new CommandSyntaxException("A player is required to run this command here");
		}
		return player;
	}

	public boolean hasPermission(int level) {
		return permission >= level;
	}

	public CommandSourceStack withPermission(int level) {
		return new CommandSourceStack(server, player, level, silent);
	}

	public CommandSourceStack withSuppressedOutput() {
		return new CommandSourceStack(server, player, permission, true);
	}

	/** To the player's chat (the console's log); nothing when output is suppressed. */
	public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
		send(message.get());
	}

	public void sendFailure(Component message) {
		send(message);
	}

	private void send(Component message) {
		if (silent) {
			return;
		}
		if (player != null) {
			player.sendSystemMessage(message);
		} else {
			LOGGER.info("[console] {}", message.getString());
		}
	}
}
