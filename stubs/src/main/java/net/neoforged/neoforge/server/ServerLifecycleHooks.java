// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the running server, set by the host.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
	private static MinecraftServer currentServer;

	private ServerLifecycleHooks() {
	}

	/** The running server, or null when none is. */
	public static MinecraftServer getCurrentServer() {
		return currentServer;
	}

	/** Stand-in: the host sets it on start and back to null on stop. */
	public static void setCurrentServer(MinecraftServer server) {
		currentServer = server;
	}
}
