// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): collects the data reload listeners when the server loads data.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

/** The host posts it, then runs each listener's reload(ResourceManager). */
public class AddReloadListenerEvent extends Event {
	private final RegistryAccess registryAccess;
	private final List<PreparableReloadListener> listeners = new ArrayList<>();

	public AddReloadListenerEvent(RegistryAccess registryAccess) {
		this.registryAccess = registryAccess;
	}

	public void addListener(PreparableReloadListener listener) {
		listeners.add(listener);
	}

	public List<PreparableReloadListener> getListeners() {
		return Collections.unmodifiableList(listeners);
	}

	public RegistryAccess getRegistryAccess() {
		return registryAccess;
	}
}
