// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a few vanilla component types, their values held as JSON.
package net.minecraft.core.component;

import com.google.gson.JsonElement;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Every value is the component's JSON form (as in an item stack's "components" object), so the
 * codec copies it and equals compares it. custom_name holds a text component (a string or an
 * object with "text"); getHoverName reads it.
 */
public final class DataComponents {
	public static final DataComponentType<JsonElement> CUSTOM_DATA = register("custom_data");
	public static final DataComponentType<JsonElement> DAMAGE = register("damage");
	public static final DataComponentType<JsonElement> CUSTOM_NAME = register("custom_name");
	public static final DataComponentType<JsonElement> LORE = register("lore");
	public static final DataComponentType<JsonElement> ENCHANTMENTS = register("enchantments");
	public static final DataComponentType<JsonElement> POTION_CONTENTS = register("potion_contents");

	private DataComponents() {
	}

	private static DataComponentType<JsonElement> register(String name) {
		ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
		return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, id, new DataComponentType<JsonElement>() {
			@Override
			public String toString() {
				return id.toString();
			}
		});
	}
}
