package com.gartafen.tidalcommission;

import com.gartafen.tidalcommission.network.TestConfigTaskPayload;
import example.ExampleHost;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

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

	/** Boots with config files (file name to JSON) already in config/tidalcommission, as a server owner would leave them. */
	public static ExampleHost boot(int permissionLevel, Map<String, String> configFiles) {
		try {
			Path gameDir = Files.createTempDirectory("tidalcommission-test");
			Path config = Files.createDirectories(gameDir.resolve("config").resolve("tidalcommission"));
			for (Map.Entry<String, String> file : configFiles.entrySet()) {
				Files.writeString(config.resolve(file.getKey()), file.getValue());
			}
			return ExampleHost.boot(gameDir, permissionLevel, new PrintStream(OutputStream.nullOutputStream()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A server restart: the overworld's saved data is saved and a new current server loads it; nobody is logged in. */
	public static IntegratedServer restart(ExampleHost host) {
		DimensionDataStorage storage = host.server.overworld().getDataStorage();
		storage.save();
		IntegratedServer restarted = new IntegratedServer(FMLPaths.GAMEDIR.get().resolve("saves").resolve("world"), storage.savedTags());
		ServerLifecycleHooks.setCurrentServer(restarted);
		return restarted;
	}

	/** The player's client sends (another player's client connects for the moment), and the payloads are delivered. */
	public static void asClient(ExampleHost host, ServerPlayer player, Runnable send) {
		if (player != host.player) {
			NetworkRegistry.bindClient(player, new LocalPlayer(host.minecraft.level, player));
		}
		send.run();
		NetworkRegistry.flush();
		NetworkRegistry.bindClient(host.player, host.localPlayer);
	}

	/** Where the open screen draws exactly this text, as `screen` prints it: {x, y} each time, in drawing order. */
	public static List<int[]> find(ExampleHost host, String text) {
		List<int[]> found = new ArrayList<>();
		Matcher drawn = Pattern.compile("^ {2}\\((-?\\d+), (-?\\d+)\\) (.*)$", Pattern.MULTILINE).matcher(host.screen());
		while (drawn.find()) {
			if (drawn.group(3).equals(text)) {
				found.add(new int[] {Integer.parseInt(drawn.group(1)), Integer.parseInt(drawn.group(2))});
			}
		}
		return found;
	}

	/** Clicks the middle of the text the open screen first draws so, as a user clicks what `screen` shows. */
	public static void click(ExampleHost host, String text) {
		List<int[]> found = find(host, text);
		if (found.isEmpty()) {
			throw new AssertionError("No \"" + text + "\" on the screen:\n" + host.screen());
		}
		host.click(found.getFirst()[0] + host.minecraft.font.width(text) / 2, found.getFirst()[1] + 4);
	}

	/** Clicks the text box that shows oldText, deletes it with backspace and types newText. */
	public static void retype(ExampleHost host, String oldText, String newText) {
		click(host, oldText);
		for (int i = 0; i < oldText.length(); i++) {
			host.key("backspace");
		}
		host.type(newText);
	}

	/** The task manager's Test button for a task file (e.g. "official/official_t1_drowned_patrol_08.json"): in progress in the first free slot, board open. */
	public static void testTask(ExampleHost host, String file) {
		PacketDistributor.sendToServer(new TestConfigTaskPayload(file));
		NetworkRegistry.flush();
	}
}
