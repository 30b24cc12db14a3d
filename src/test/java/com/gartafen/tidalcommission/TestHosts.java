package com.gartafen.tidalcommission;

import example.ExampleHost;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** Boots the mod in the example host, once per test class (each class runs in a JVM of its own). */
final class TestHosts {
	private TestHosts() {
	}

	/** A player with permission level 2, in a game folder of the test's own. */
	static ExampleHost boot() {
		return boot(2);
	}

	static ExampleHost boot(int permissionLevel) {
		try {
			return ExampleHost.boot(Files.createTempDirectory("tidalcommission-test"), permissionLevel, new PrintStream(OutputStream.nullOutputStream()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
