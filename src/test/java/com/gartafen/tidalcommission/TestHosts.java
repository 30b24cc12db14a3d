package com.gartafen.tidalcommission;

import example.ExampleHost;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/** Boots the mod in the example host, once per test class (each class runs in a JVM of its own). */
public final class TestHosts {
	private TestHosts() {
	}

	/** A player with permission level 2, in a game folder of the test's own. */
	public static ExampleHost boot() {
		return boot(2);
	}

	public static ExampleHost boot(int permissionLevel) {
		try {
			return ExampleHost.boot(Files.createTempDirectory("tidalcommission-test"), permissionLevel, new PrintStream(OutputStream.nullOutputStream()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The text of every message the player got (chat and action bar), oldest first; then forgets them. */
	public static List<String> takeMessages(Player player) {
		List<String> texts = player.messages().stream().map(message -> message.text().getString()).toList();
		player.messages().clear();
		return texts;
	}

	public static Item item(String id) {
		return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
	}

	public static int count(Player player, Item item) {
		Inventory inventory = player.getInventory();
		int total = 0;
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			total += inventory.getItem(slot).is(item) ? inventory.getItem(slot).getCount() : 0;
		}
		return total;
	}
}
