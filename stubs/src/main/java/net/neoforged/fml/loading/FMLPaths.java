// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the game folder (system property fml.gameDir) and its config folder.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
	GAMEDIR,
	CONFIGDIR;

	/** Stand-in: the system property naming the game folder (read on every call; default "run"). */
	public static final String GAME_DIR_PROPERTY = "fml.gameDir";

	/** The folder, created if missing. */
	public Path get() {
		Path gameDir = Path.of(System.getProperty(GAME_DIR_PROPERTY, "run")).toAbsolutePath().normalize();
		Path path = this == CONFIGDIR ? gameDir.resolve("config") : gameDir;
		try {
			return Files.createDirectories(path);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
