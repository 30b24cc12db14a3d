// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a reload in two steps, prepare then apply.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
	@Override
	public void reload(ResourceManager manager) {
		T prepared = prepare(manager, ProfilerFiller.EMPTY);
		apply(prepared, manager, ProfilerFiller.EMPTY);
	}

	protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

	protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);
}
