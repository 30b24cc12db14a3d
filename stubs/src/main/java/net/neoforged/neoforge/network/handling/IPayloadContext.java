// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): what a payload handler knows of its delivery.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
	/** The sending ServerPlayer on the server; the local player on the client. */
	Player player();

	/** Runs the work now (the loopback is already on the game thread); its exceptions propagate. */
	CompletableFuture<Void> enqueueWork(Runnable work);
}
