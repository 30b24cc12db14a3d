// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a player on the server, with a permission level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
	public final MinecraftServer server;
	private int permissionLevel;

	/** Stand-in: a player in the server's overworld (add it to the PlayerList to log it in). */
	public ServerPlayer(MinecraftServer server, GameProfile profile) {
		super(server.overworld(), profile);
		this.server = server;
	}

	/** This player as a command source, at the player's permission level. */
	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(this);
	}

	public int getPermissionLevel() {
		return permissionLevel;
	}

	/** Stand-in: 0 for a plain player, 2 for a world owner with cheats, 4 for an operator. */
	public void setPermissionLevel(int permissionLevel) {
		this.permissionLevel = permissionLevel;
	}

	@Override
	public boolean hasPermissions(int level) {
		return permissionLevel >= level;
	}
}
