// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client's view of the world, synced from the server.
package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	private final MinecraftServer server;

	/** Stand-in: the view of the server's overworld (its clock and registries). */
	public ClientLevel(MinecraftServer server) {
		super(true, server.registryAccess());
		this.server = server;
	}

	@Override
	public long getGameTime() {
		return server.overworld().getGameTime();
	}

	@Override
	public long getDayTime() {
		return server.overworld().getDayTime();
	}
}
