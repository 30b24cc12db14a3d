// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): English texts from every assets/*/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.packs.resources.ClassPathResources;
import net.minecraft.server.packs.resources.Resource;

public final class Language {
	private static Language instance;

	private final Map<String, String> texts;

	private Language(Map<String, String> texts) {
		this.texts = texts;
	}

	/** Loaded once, on first use, from the class path (the mod's lang and the stand-in's vanilla names). */
	public static synchronized Language getInstance() {
		if (instance == null) {
			Map<String, String> texts = new HashMap<>();
			for (Resource resource : ClassPathResources.list("assets", "lang", id -> id.getPath().equals("lang/en_us.json")).values()) {
				try (Reader reader = resource.openAsReader()) {
					for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
						texts.put(entry.getKey(), entry.getValue().getAsString());
					}
				} catch (IOException | RuntimeException e) {
					throw new IllegalStateException("Bad language file " + resource, e);
				}
			}
			instance = new Language(texts);
		}
		return instance;
	}

	/** The text for the key, or the key itself when there is none. */
	public String getOrDefault(String key) {
		return texts.getOrDefault(key, key);
	}
}
