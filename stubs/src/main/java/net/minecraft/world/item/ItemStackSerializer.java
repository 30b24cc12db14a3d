// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): item stack JSON codec and NBT form.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;

/** NBT holds the same data as the JSON: components as JSON text in string tags. */
final class ItemStackSerializer {
	static final Codec<ItemStack> CODEC = new Codec<>() {
		@Override
		@SuppressWarnings("unchecked")
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
			// The game's codec works with any DynamicOps, NBT included; this one fails unless the
			// ops are JsonOps, bare or inside RegistryOps.
			if (!isJson(ops)) {
				return DataResult.error(() -> "Stand-in ItemStack codec supports JSON only");
			}
			return stack.isEmpty() ? DataResult.error(() -> "Cannot encode empty ItemStack") : DataResult.success((T) toJson(stack));
		}

		@Override
		public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
			return isJson(ops) ? fromJson((JsonElement) input) : DataResult.error(() -> "Stand-in ItemStack codec supports JSON only");
		}
	};

	private ItemStackSerializer() {
	}

	private static boolean isJson(DynamicOps<?> ops) {
		return (ops instanceof RegistryOps<?> registryOps ? registryOps.delegate() : ops) == JsonOps.INSTANCE;
	}

	static JsonObject toJson(ItemStack stack) {
		JsonObject json = new JsonObject();
		json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
		json.addProperty("count", stack.getCount());
		if (!stack.components().isEmpty()) {
			JsonObject components = new JsonObject();
			stack.components().forEach((type, value) -> components.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), ((JsonElement) value).deepCopy()));
			json.add("components", components);
		}
		return json;
	}

	static DataResult<ItemStack> fromJson(JsonElement input) {
		if (input == null || !input.isJsonObject() || !input.getAsJsonObject().has("id")) {
			return DataResult.error(() -> "Not an item stack object: " + input);
		}
		JsonObject json = input.getAsJsonObject();
		try {
			String rawId = json.get("id").getAsString();
			ResourceLocation id = ResourceLocation.tryParse(rawId);
			if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || BuiltInRegistries.ITEM.get(id) == Items.AIR) {
				return DataResult.error(() -> "Unknown or air item: " + rawId);
			}
			int count = json.has("count") ? json.get("count").getAsInt() : 1;
			if (count < 1 || count > 99) {
				return DataResult.error(() -> "Count out of range 1..99: " + count);
			}
			ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
			JsonObject components = json.has("components") ? json.getAsJsonObject("components") : new JsonObject();
			for (Map.Entry<String, JsonElement> entry : components.entrySet()) {
				ResourceLocation typeId = ResourceLocation.tryParse(entry.getKey());
				DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
				if (type == null) {
					return DataResult.error(() -> "No component with type: " + entry.getKey());
				}
				// Component values are kept as raw JSON once their type is registered, whereas the
				// game decodes each through that type's codec and fails on a bad value.
				stack.components().put(type, entry.getValue().deepCopy());
			}
			return DataResult.success(stack);
		} catch (RuntimeException e) {
			return DataResult.error(() -> "Bad item stack " + json + ": " + e.getMessage());
		}
	}

	static CompoundTag save(ItemStack stack, CompoundTag tag) {
		JsonObject json = toJson(stack);
		tag.putString("id", json.get("id").getAsString());
		tag.putInt("count", stack.getCount());
		if (json.has("components")) {
			CompoundTag components = new CompoundTag();
			// Each component is stored as its JSON text in a string tag, while the game writes
			// components as NBT values of their own shape.
			json.getAsJsonObject("components").entrySet().forEach(entry -> components.putString(entry.getKey(), entry.getValue().toString()));
			tag.put("components", components);
		}
		return tag;
	}

	static DataResult<ItemStack> parse(CompoundTag tag) {
		JsonObject json = new JsonObject();
		json.addProperty("id", tag.getString("id"));
		json.addProperty("count", tag.contains("count") ? tag.getInt("count") : 1);
		JsonObject components = new JsonObject();
		CompoundTag saved = tag.getCompound("components");
		try {
			saved.getAllKeys().forEach(key -> components.add(key, JsonParser.parseString(saved.getString(key))));
		} catch (RuntimeException e) {
			return DataResult.error(() -> "Bad component JSON: " + e.getMessage());
		}
		json.add("components", components);
		return fromJson(json);
	}

	/** A text component's plain text: its "text", a JSON-encoded string or text object, or the raw value. */
	static String plainText(JsonElement name) {
		JsonElement value = name;
		if (name.isJsonPrimitive()) {
			try {
				value = JsonParser.parseString(name.getAsString());
			} catch (RuntimeException e) {
				return name.getAsString();
			}
		}
		if (value.isJsonObject() && value.getAsJsonObject().has("text")) {
			return value.getAsJsonObject().get("text").getAsString();
		}
		return value.isJsonPrimitive() ? value.getAsString() : name.isJsonPrimitive() ? name.getAsString() : value.toString();
	}
}
