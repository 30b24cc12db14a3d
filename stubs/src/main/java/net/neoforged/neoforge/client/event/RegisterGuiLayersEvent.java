// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): orders the HUD layers (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
	private final List<Entry> entries = new ArrayList<>();

	/** Starts with the game's own layers, which draw nothing here. */
	public RegisterGuiLayersEvent() {
		entries.add(new Entry(VanillaGuiLayers.BOSS_OVERLAY, (graphics, deltaTracker) -> {
		}));
	}

	/** Puts the layer right after other (at the end when other is unknown); an id can be registered once. */
	public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
		if (indexOf(id) >= 0) {
			throw new IllegalStateException("GUI layer " + id + " is already registered");
		}
		int below = indexOf(other);
		entries.add(below < 0 ? entries.size() : below + 1, new Entry(id, layer));
	}

	/** Stand-in: every layer, bottom first. */
	public List<LayeredDraw.Layer> layers() {
		return entries.stream().map(Entry::layer).toList();
	}

	private int indexOf(ResourceLocation id) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).id().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private record Entry(ResourceLocation id, LayeredDraw.Layer layer) {
	}
}
