// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): sends payloads through the in-process loopback.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
	private PacketDistributor() {
	}

	/** From the client to the server (queued; delivered by NetworkRegistry.flush()). */
	public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
		NetworkRegistry.sendToServer(payload);
		for (CustomPacketPayload other : payloads) {
			NetworkRegistry.sendToServer(other);
		}
	}

	/** From the server to that player's client (queued; dropped when the player has no client). */
	public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
		NetworkRegistry.sendToPlayer(player, payload);
		for (CustomPacketPayload other : payloads) {
			NetworkRegistry.sendToPlayer(player, other);
		}
	}
}
