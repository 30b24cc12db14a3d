// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): finds data-pack files by folder.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
	/** Stand-in: the class path as the one data pack (data/<ns>/... in every directory and jar). */
	ResourceManager CLASS_PATH = (folder, filter) -> ClassPathResources.list("data", folder, filter);

	/**
	 * Files under data/<ns>/<folder>/ (any depth), keyed "ns:folder/sub/name.json", for which the
	 * filter says yes.
	 */
	Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);
}
