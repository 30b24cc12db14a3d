// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): tags were (re)bound, by a data load or a sync.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
	private final RegistryAccess registryAccess;
	private final UpdateCause updateCause;

	public TagsUpdatedEvent(RegistryAccess registryAccess, UpdateCause updateCause) {
		this.registryAccess = registryAccess;
		this.updateCause = updateCause;
	}

	public RegistryAccess getRegistryAccess() {
		return registryAccess;
	}

	public UpdateCause getUpdateCause() {
		return updateCause;
	}

	public enum UpdateCause {
		SERVER_DATA_LOAD,
		CLIENT_PACKET_RECEIVED
	}
}
