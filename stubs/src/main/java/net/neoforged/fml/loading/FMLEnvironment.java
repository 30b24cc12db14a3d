// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the running side (always the client, with an integrated server).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
	public static final Dist dist = Dist.CLIENT;

	private FMLEnvironment() {
	}
}
