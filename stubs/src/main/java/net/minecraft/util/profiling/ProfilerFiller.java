// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): profiler handed to reload listeners (records nothing).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
	/** Stand-in: the profiler the stand-in passes around. */
	ProfilerFiller EMPTY = new ProfilerFiller() {
	};
}
