/*
 * Resource reload listener that collects every JSON resource under the datapack task directory and
 * passes that map, together with the registry provider captured at construction, to
 * TaskDefinitionRepository.reloadFromDatapack. The same provider serves every reload, and each
 * apply then logs how many raw resources arrived.
 */
package com.gartafen.tidalcommission.task.loader;

import com.gartafen.tidalcommission.TidalCommissionMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class TaskDefinitionReloadListener extends SimpleJsonResourceReloadListener {
	private static final Gson GSON = new GsonBuilder().create();
	private final HolderLookup.Provider registries;

	public TaskDefinitionReloadListener(HolderLookup.Provider registries) {
		super(GSON, TaskDefinitionRepository.DATAPACK_TASK_DIRECTORY);
		this.registries = registries;
	}

	@Override
	protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager, ProfilerFiller profiler) {
		TaskDefinitionRepository.reloadFromDatapack(objects, registries);
		// The count is of resources handed over before the repository does any validation, so it
		// can exceed the number of tasks that end up loaded.
		TidalCommissionMod.LOGGER.info("[tidalcommission] datapack task reload applied: {} raw resources", objects.size());
	}
}
