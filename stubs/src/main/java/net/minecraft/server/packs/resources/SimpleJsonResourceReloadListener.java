// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): reloads every data/<ns>/<directory>/**/*.json as JSON.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
	private static final Logger LOGGER = LogUtils.getLogger();
	private final Gson gson;
	private final String directory;

	protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
		this.gson = gson;
		this.directory = directory;
	}

	/** Keyed ns:path-below-directory without ".json"; a file that isn't JSON is logged and skipped. */
	@Override
	protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
		Map<ResourceLocation, JsonElement> result = new LinkedHashMap<>();
		String prefix = directory + "/";
		for (Map.Entry<ResourceLocation, Resource> entry : manager.listResources(directory, id -> id.getPath().endsWith(".json")).entrySet()) {
			ResourceLocation file = entry.getKey();
			String path = file.getPath().substring(prefix.length(), file.getPath().length() - ".json".length());
			ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
			try (Reader reader = entry.getValue().openAsReader()) {
				JsonElement json = gson.fromJson(reader, JsonElement.class);
				if (json == null) {
					LOGGER.error("Skipping empty data file {} from {}", id, file);
				} else {
					result.put(id, json);
				}
			} catch (IOException | JsonParseException e) {
				// Unlike the game, which logs the whole exception with its stack trace, this stub
				// logs only the exception's message.
				LOGGER.error("Skipping data file {} from {}: {}", id, file, e.getMessage());
			}
		}
		return result;
	}
}
