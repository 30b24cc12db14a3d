// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): collects a mod's key mappings (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
	private final List<KeyMapping> mappings = new ArrayList<>();

	public void register(KeyMapping mapping) {
		mappings.add(mapping);
	}

	/** Stand-in: the mappings registered, in order. */
	public List<KeyMapping> mappings() {
		return Collections.unmodifiableList(mappings);
	}
}
