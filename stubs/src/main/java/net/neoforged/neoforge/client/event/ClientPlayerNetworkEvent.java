// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client player joining or leaving a world.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
	protected ClientPlayerNetworkEvent() {
	}

	/** Posted when the client leaves the world. */
	public static class LoggingOut extends ClientPlayerNetworkEvent {
		public LoggingOut() {
		}
	}
}
