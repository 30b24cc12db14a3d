// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the server of a single-player world, in the client's JVM.
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
	public IntegratedServer(Path worldPath) {
		super(worldPath);
	}

	/** Stand-in: a restart that reloads the SavedData tags an earlier run saved. */
	public IntegratedServer(Path worldPath, Map<String, CompoundTag> savedData) {
		super(worldPath, savedData);
	}
}
