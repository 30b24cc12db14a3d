// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the in-process loopback network between one client and the server.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Stand-in: every registered payload type with its codec, handler and direction. A sent payload is
 * encoded, decoded into a fresh copy at once and queued; flush() hands the copies to their handlers
 * in order. One client is bound at a time, as in single player.
 */
public final class NetworkRegistry {
	/** A flush that delivers more than this many payloads is taken for an endless ping-pong. */
	private static final int FLUSH_LIMIT = 10_000;
	private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();
	private static final Deque<Runnable> QUEUE = new ArrayDeque<>();
	private static ServerPlayer serverPlayer;
	private static Player clientPlayer;

	private NetworkRegistry() {
	}

	public enum Direction {
		TO_SERVER,
		TO_CLIENT
	}

	private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
			StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction) {
	}

	private record Context(Player player) implements IPayloadContext {
		@Override
		public CompletableFuture<Void> enqueueWork(Runnable work) {
			work.run();
			return CompletableFuture.completedFuture(null);
		}
	}

	static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
			StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction) {
		if (REGISTRATIONS.containsKey(type.id())) {
			throw new IllegalStateException("Payload type " + type.id() + " is already registered");
		}
		REGISTRATIONS.put(type.id(), new Registration<>(type, codec, handler, direction));
	}

	/** Connects the client: its payloads come from serverSide, and serverSide's go to clientSide. */
	public static void bindClient(ServerPlayer serverSide, Player clientSide) {
		serverPlayer = serverSide;
		clientPlayer = clientSide;
	}

	/** Disconnects the client; what is still queued is dropped. */
	public static void unbindClient() {
		serverPlayer = null;
		clientPlayer = null;
		QUEUE.clear();
	}

	public static void sendToServer(CustomPacketPayload payload) {
		Registration<?> registration = registration(payload, Direction.TO_SERVER);
		if (serverPlayer == null) {
			throw new IllegalStateException("No client is connected to send " + payload.type().id());
		}
		queue(registration, payload, serverPlayer);
	}

	/** Dropped when the player is not the bound client's. */
	public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
		Registration<?> registration = registration(payload, Direction.TO_CLIENT);
		if (player != null && player == serverPlayer) {
			queue(registration, payload, clientPlayer);
		}
	}

	/** Delivers queued payloads, including those sent while delivering, until none are left. */
	public static int flush() {
		int delivered = 0;
		while (!QUEUE.isEmpty()) {
			if (++delivered > FLUSH_LIMIT) {
				QUEUE.clear();
				throw new IllegalStateException("More than " + FLUSH_LIMIT + " payloads in one flush; endless loop?");
			}
			QUEUE.poll().run();
		}
		return delivered;
	}

	public static boolean isRegistered(CustomPacketPayload.Type<?> type) {
		return REGISTRATIONS.containsKey(type.id());
	}

	/** Whether the type is registered toward that side with a handler. */
	public static boolean hasHandler(CustomPacketPayload.Type<?> type, Direction direction) {
		Registration<?> registration = REGISTRATIONS.get(type.id());
		return registration != null && registration.direction() == direction && registration.handler() != null;
	}

	/** Ids of every registered type, in registration order. */
	public static Set<ResourceLocation> registeredTypes() {
		return Collections.unmodifiableSet(REGISTRATIONS.keySet());
	}

	/** Forgets registrations, the queue and the client, for a fresh boot. */
	public static void clear() {
		REGISTRATIONS.clear();
		unbindClient();
	}

	private static Registration<?> registration(CustomPacketPayload payload, Direction direction) {
		Registration<?> registration = REGISTRATIONS.get(payload.type().id());
		if (registration == null) {
			throw new IllegalStateException("Payload type " + payload.type().id() + " is not registered");
		}
		if (registration.direction() != direction) {
			throw new IllegalStateException("Payload type " + payload.type().id() + " may not be sent " + direction);
		}
		return registration;
	}

	private static <T extends CustomPacketPayload> void queue(Registration<T> registration, CustomPacketPayload payload, Player receiver) {
		T copy = transfer(registration, payload);
		Context context = new Context(receiver);
		QUEUE.add(() -> registration.handler().handle(copy, context));
	}

	// Over the wire and back: encode into a buffer, decode a fresh copy, and check every byte was read.
	@SuppressWarnings("unchecked")
	private static <T extends CustomPacketPayload> T transfer(Registration<T> registration, CustomPacketPayload payload) {
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), serverPlayer.server.registryAccess());
		registration.codec().encode(buffer, (T) payload);
		T copy = registration.codec().decode(buffer);
		if (buffer.isReadable()) {
			throw new IllegalStateException("Payload " + registration.type().id() + " left " + buffer.readableBytes() + " bytes unread");
		}
		return copy;
	}
}
