// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): reads tag JSON for a registry from the class path.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TagLoader {
	private TagLoader() {
	}

	/**
	 * Tag id to its raw "values" (ids, or "#ns:path" for another tag), from
	 * data/<ns>/tags/<registry path>/<tag path>.json ({"values": ["id" or {"id": ...}]}).
	 */
	public static Map<ResourceLocation, List<String>> load(ResourceKey<? extends Registry<?>> registry) {
		String folder = "tags/" + registry.location().getPath();
		Map<ResourceLocation, List<String>> tags = new LinkedHashMap<>();
		Map<ResourceLocation, Resource> files = ResourceManager.CLASS_PATH.listResources(folder, id -> id.getPath().endsWith(".json"));
		for (Map.Entry<ResourceLocation, Resource> file : files.entrySet()) {
			String path = file.getKey().getPath();
			ResourceLocation tagId = ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(), path.substring(folder.length() + 1, path.length() - 5));
			List<String> values = new ArrayList<>();
			try (Reader reader = file.getValue().openAsReader()) {
				for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
					values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
				}
			} catch (IOException | RuntimeException e) {
				throw new IllegalStateException("Bad tag file " + file.getValue(), e);
			}
			tags.put(tagId, values);
		}
		return tags;
	}
}
