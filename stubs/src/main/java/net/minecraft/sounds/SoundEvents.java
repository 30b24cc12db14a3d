// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only two of the host's many sound constants exist here.
 */
public final class SoundEvents {
	public static final SoundEvent BOOK_PAGE_TURN = Registry.register(BuiltInRegistries.SOUND_EVENT, id("item.book.page_turn"), SoundEvent.createVariableRangeEvent(id("item.book.page_turn")));
	public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id("ui.button.click"), SoundEvent.createVariableRangeEvent(id("ui.button.click")));

	private SoundEvents() {
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.withDefaultNamespace(path);
	}
}
