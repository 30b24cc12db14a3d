/*
 * Exercises the mod's config files end to end through a booted example host. Tests send the
 * settings-save packet or edit files under the config directory, run the reload, doctor and config
 * commands, and then read the files back as JSON. They compare the result with the loaded config,
 * the task and task line repositories, and the bundled task JSON on the classpath. The host is
 * booted once and shared. Each test starts at permission level 2 with no screen open and the
 * message queue drained, so message assertions see only that test's output. The migration test
 * puts back the task files it edits in a finally block, because later tests read the same
 * directory.
 */
package com.gartafen.tidalcommission.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.network.SaveConfigSettingsPayload;
import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.loader.TaskLineRepository;
import com.gartafen.tidalcommission.task.model.TaskLineDefinition;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import example.ExampleHost;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S-I1, S-I2 (the settings screen's server side) and S-J1, S-J2, S-J4 (loading tasks, task lines and rule files). */
class ConfigLoadingTest {
	/**
	 * Bundled shipyard task path, valid both under the config tasks directory and under the
	 * classpath data folder that bundled() reads.
	 */
	private static final String SHIPYARD = "shipyard/shipyard_t3_anchor_chain_02.json";
	private static ExampleHost host;

	@BeforeAll
	static void boot() {
		// Booted once and shared by every test here, so state left in the config directory carries
		// from one test to the next.
		host = TestHosts.boot();
	}

	@BeforeEach
	void fresh() {
		// One test lowers the level to 0 to hit the operator check, so level 2 is restored before
		// each test.
		host.player.setPermissionLevel(2);
		host.minecraft.setScreen(null);
		// Drains what earlier tests left, so each takeMessages assertion sees only this test's
		// messages.
		TestHosts.takeMessages(host.player);
	}

	@Test
	void saveClampsValuesAndFillsMissingKeys() throws IOException {
		// Starts from a payload holding only the open-cost keys and adds out-of-range values.
		// autoRevealCount 9 comes back as 5, the cooldown -5 as 0, the duration 0.0 as 0.01, and
		// the accept limits 5000 and 4000 as 1000 each.
		CompoundTag data = costs("minecraft:gold_ingot");
		data.putInt("autoRevealCount", 9);
		data.putInt("dispatchCooldownSeconds", -5);
		data.putDouble("taskDuration1", 0.0);
		data.putDouble("abandonPenalty1", 0.0);
		data.putInt("playerMaxAcceptsLimit", 5000);
		data.putInt("playerDefaultMaxAccepts", 4000);
		// send() flushes the network queue, so the file has already been rewritten when it is read
		// on the next line.
		send(data);
		JsonObject rules = read("commission_rules.json");
		assertEquals(5, rules.getAsJsonObject("offer_rotation").get("auto_reveal_count").getAsInt());
		// Keys the payload never sent are still written: rotation comes back disabled, and access
		// comes back as the full four-key object compared below.
		assertFalse(rules.getAsJsonObject("offer_rotation").get("enabled").getAsBoolean());
		assertEquals(0, rules.getAsJsonObject("items").getAsJsonObject("dispatch_token").get("use_cooldown_seconds").getAsInt());
		assertEquals(0.01, rules.getAsJsonObject("timing").getAsJsonObject("task_duration_days").get("1").getAsDouble());
		// The reload re-reads the file just saved. A zero abandon penalty stays 0, while a zero
		// duration was raised to 0.01, so the two fields have different lower bounds.
		host.command("tc reload");
		assertEquals(0.0, CommissionConfig.get().timing().abandonPenaltyDays().get(1), "a saved zero penalty survives the reload");
		assertEquals("{\"mode\":\"board_required\",\"inventory_button\":false,\"hotkey\":false,\"player_command\":false}",
				rules.get("access").toString());
		// Player limits live in a separate file. Both accept values hit the same ceiling of 1000,
		// and reward_slots, absent from the payload, comes out as 1.
		JsonObject players = read("player_commissions.json");
		assertEquals(1000, players.get("max_accepts_limit").getAsInt());
		assertEquals(1000, players.get("default_max_accepts").getAsInt());
		assertEquals(1, players.get("reward_slots").getAsInt());
		// The four default sources survive a save that sent none.
		assertEquals(4, CommissionConfig.get().sources().sources().size());
	}

	@Test
	void unknownCostItemOrMissingPermissionChangesNothing() throws IOException {
		// Snapshots both files so the end of the test can show that neither refused save touched
		// them.
		String rules = Files.readString(root().resolve("commission_rules.json"));
		String players = Files.readString(root().resolve("player_commissions.json"));
		// An unknown item id refuses the whole save with a message, and the config screen stays
		// open.
		send(costs("minecraft:no_such_item"));
		assertEquals(List.of("Settings not saved: unknown open cost item minecraft:no_such_item"), TestHosts.takeMessages(host.player));
		assertTrue(host.screen().startsWith("Screen CommissionConfigScreen"));
		// At level 0 the save is refused before anything is written, and the refusal shows both in
		// chat and on the screen.
		host.player.setPermissionLevel(0);
		send(costs("minecraft:diamond"));
		assertEquals(List.of("You need operator permission to change these settings."), TestHosts.takeMessages(host.player));
		assertTrue(host.screen().contains("You need operator permission to change these settings."), host.screen());
		assertEquals(rules, Files.readString(root().resolve("commission_rules.json")));
		assertEquals(players, Files.readString(root().resolve("player_commissions.json")));
		// Reopening via the command at level 0 shows the screen as read only; one tick lets the
		// client open it.
		host.minecraft.setScreen(null);
		host.command("tc config");
		host.tick(1);
		assertTrue(host.screen().contains("Read only: operator permission needed to edit."), host.screen());
	}

	@Test
	void tasksAreSeededFromTheDatapackOrElseTheBundledFiles() throws IOException {
		// Boot seeded 22 JSON files under tasks, and all 22 loaded.
		assertEquals(22, taskFiles().size());
		assertEquals(22, TaskDefinitionRepository.all().size());
		// With the tasks directory gone, the reload seeds it again, and the reseeded shipyard file
		// matches the bundled copy key for key.
		deleteTree(root().resolve("tasks"));
		host.command("tc reload");
		assertEquals(List.of("Reloaded commissions: 22 tasks."), TestHosts.takeMessages(host.player));
		assertEquals(bundled(SHIPYARD), read("tasks/" + SHIPYARD));
	}

	@Test
	void loadingSkipsBadFilesAndMigratesUnmodifiedShipyardTasks() throws IOException {
		// Sets up five cases. The first is a bundled task stripped of prerequisites and
		// unlock_mode. The second is the same kind of edit plus a weight of 3. The rest are a
		// non-JSON file, a task with an unknown requirement type, and a second file reusing the
		// shipyard id.
		Path extra = root().resolve("tasks/zz_extra");
		Files.createDirectories(extra);
		JsonObject legacy = bundled(SHIPYARD);
		legacy.remove("prerequisites");
		legacy.remove("unlock_mode");
		Files.writeString(root().resolve("tasks/" + SHIPYARD), legacy.toString());
		JsonObject custom = bundled("shipyard/shipyard_t3_final_assembly_01.json");
		custom.remove("prerequisites");
		custom.remove("unlock_mode");
		custom.addProperty("weight", 3);
		Files.writeString(root().resolve("tasks/shipyard/shipyard_t3_final_assembly_01.json"), custom.toString());
		Files.writeString(extra.resolve("broken.json"), "{not json");
		JsonObject unknownType = bundled(SHIPYARD);
		unknownType.addProperty("id", "tidalcommission:zz_extra/fishing");
		unknownType.getAsJsonObject("requirements").addProperty("type", "fishing");
		Files.writeString(extra.resolve("fishing.json"), unknownType.toString());
		JsonObject duplicate = bundled(SHIPYARD);
		duplicate.addProperty("brief_description", "Second anchor");
		Files.writeString(extra.resolve("duplicate.json"), duplicate.toString());
		try {
			host.command("tc reload");
			host.command("tc doctor");
			// There are 25 files: 22 seeded plus 3 extras. The broken, unknown-type and
			// duplicate-id files are the 3 skipped, which leaves 22 loaded.
			assertTrue(TestHosts.takeMessages(host.player).contains("Task files: 25 found, 22 loaded, 3 skipped"));
			// The duplicate did not replace the first definition, so the description stays the
			// bundled one rather than "Second anchor".
			assertEquals("Anchor chain", TaskDefinitionRepository.byId("tidalcommission:shipyard/shipyard_t3_anchor_chain_02").briefDescription());
			// The stripped but otherwise unchanged copy is migrated back to the bundled JSON,
			// while the one with weight 3 counts as customised and is left as written.
			assertEquals(bundled(SHIPYARD), read("tasks/" + SHIPYARD));
			assertEquals(custom, read("tasks/shipyard/shipyard_t3_final_assembly_01.json"));
			// Migration leaves exactly one backup, named after the file plus a number, "_editor_"
			// and a 13-character suffix, which the regex strips before comparing.
			try (Stream<Path> backups = Files.list(root().resolve("backups/tasks/shipyard"))) {
				assertEquals(List.of("shipyard_t3_anchor_chain_02.json"),
						backups.map(path -> path.getFileName().toString().replaceFirst("\\.\\d+_editor_[a-z0-9]{13}\\.bak$", "")).toList());
			}
		} finally {
			// Runs even on failure. It removes the extras and rewrites the edited assembly task
			// from the bundled copy, so later tests again find 22 valid files.
			deleteTree(extra);
			Files.writeString(root().resolve("tasks/shipyard/shipyard_t3_final_assembly_01.json"),
					bundled("shipyard/shipyard_t3_final_assembly_01.json").toString());
		}
	}

	@Test
	void taskLinesAreSeededOnceAndHandWrittenOnesLoad() throws IOException {
		Path lines = root().resolve("task_lines");
		// The marker records that defaults were seeded once, which is why the default line deleted
		// below is not recreated on reload.
		assertTrue(Files.exists(lines.resolve(".defaults_initialized")));
		assertEquals(List.of("tidalcommission:shipyard_launch"), TaskLineRepository.all().stream().map(TaskLineDefinition::id).toList());
		// The seeded line lists 4 task ids.
		assertEquals(4, TaskLineRepository.all().getFirst().taskIds().size());
		Files.delete(lines.resolve("default/shipyard_launch.json"));
		Files.createDirectories(lines.resolve("custom"));
		Files.writeString(lines.resolve("custom/harbor.json"),
				"{\"id\":\"tidalcommission:harbor\",\"title\":\"Harbor\",\"icon\":\"minecraft:book\",\"tasks\":[\"tidalcommission:folk/folk_t1_bread_relief_01\"]}");
		// This file has no title and no tasks, and it does not appear among the loaded lines after
		// the reload.
		Files.writeString(lines.resolve("custom/untitled.json"), "{\"id\":\"tidalcommission:untitled\",\"icon\":\"minecraft:book\"}");
		host.command("tc reload");
		assertFalse(Files.exists(lines.resolve("default/shipyard_launch.json")));
		assertEquals(List.of("tidalcommission:harbor"), TaskLineRepository.all().stream().map(TaskLineDefinition::id).toList());
	}

	@Test
	void ruleFilesAreWrittenWithDefaultsAndReadLeniently() throws IOException {
		// Boot wrote both rule files with defaults: four sources, and player commissions disabled.
		assertEquals(4, read("commission_rules.json").getAsJsonArray("sources").size());
		assertFalse(read("player_commissions.json").get("enabled").getAsBoolean());
		Path rules = root().resolve("commission_rules.json");
		// Writes an older shape of the file. Durations sit at the top level instead of under
		// timing, tier 3 holds a word, the directed slot is given as directed_slot_index, and
		// access holds only the mode.
		Files.writeString(rules, "{\"task_duration_days\":{\"2\":3.5,\"3\":\"soon\"},\"directed_slot_index\":2,\"access\":{\"mode\":\"unlock_once\"}}");
		host.command("tc reload");
		JsonObject normalized = read("commission_rules.json");
		// After normalising, tier 2 keeps 3.5, tier 3 falls back to 2.4, and the missing tier 1
		// gets 0.8. Index 2 becomes slot 3 in the directed_slots list.
		assertEquals(2.4, normalized.getAsJsonObject("timing").getAsJsonObject("task_duration_days").get("3").getAsDouble(), "a word falls back for its tier alone");
		assertEquals(3.5, normalized.getAsJsonObject("timing").getAsJsonObject("task_duration_days").get("2").getAsDouble());
		assertEquals(0.8, normalized.getAsJsonObject("timing").getAsJsonObject("task_duration_days").get("1").getAsDouble());
		assertEquals(3, normalized.getAsJsonArray("directed_slots").get(0).getAsJsonObject().get("slot").getAsInt());
		assertEquals("unlock_once", normalized.getAsJsonObject("access").get("mode").getAsString());
		// Unparseable JSON is left on disk as written, while the loaded rules fall back to the
		// defaults.
		Files.writeString(rules, "{broken");
		host.command("tc reload");
		assertEquals("{broken", Files.readString(rules));
		assertEquals(CommissionConfig.CommissionRules.defaults(), CommissionConfig.get());
		// An empty file, unlike a broken one, is rewritten with the defaults.
		Files.writeString(rules, "");
		host.command("tc reload");
		assertEquals(4, read("commission_rules.json").getAsJsonArray("sources").size());

		// A version-1 pool file with no pools is upgraded to version 2, with a non-empty tier_1
		// list, just by calling get().
		Files.writeString(root().resolve("gray_reward_pools.json"), "{\"config_version\":1,\"gray_rewards\":{}}");
		GrayRewardConfig.get();
		assertEquals(2, read("gray_reward_pools.json").get("config_version").getAsInt());
		assertFalse(read("gray_reward_pools.json").getAsJsonObject("gray_rewards").getAsJsonArray("tier_1").isEmpty());
		// Calling get() alone creates the codex file.
		CommissionCodexConfig.get();
		assertTrue(Files.exists(root().resolve("commission_codex.json")));
	}

	private static void send(CompoundTag data) {
		// The payload goes out the same way the settings screen's client side would send it.
		PacketDistributor.sendToServer(new SaveConfigSettingsPayload(data));
		NetworkRegistry.flush();
	}

	/** A save that names only the three open-cost items: every other key is missing. */
	private static CompoundTag costs(String item) {
		CompoundTag data = new CompoundTag();
		// Tier t gets count t (1, 2, 3), all with the same item.
		for (int tier = 1; tier <= 3; tier++) {
			data.putString("openCostItem" + tier, item);
			data.putInt("openCostCount" + tier, tier);
		}
		return data;
	}

	private static Path root() {
		// Every file this class reads or writes sits under the tidalcommission folder of the
		// loader's config path.
		return FMLPaths.CONFIGDIR.get().resolve("tidalcommission");
	}

	private static JsonObject read(String file) throws IOException {
		return JsonParser.parseString(Files.readString(root().resolve(file))).getAsJsonObject();
	}

	private static JsonObject bundled(String file) throws IOException {
		try (InputStream stream = ConfigLoadingTest.class.getClassLoader()
				.getResourceAsStream("data/tidalcommission/tidal_commission_tasks/" + file)) {
			// Parses the pristine copy packed under the task data folder on the test classpath,
			// giving a fresh object on each call, so callers can mutate it.
			return JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private static List<Path> taskFiles() throws IOException {
		try (Stream<Path> files = Files.walk(root().resolve("tasks"))) {
			// The walk is recursive, so files in subfolders such as shipyard are counted.
			return files.filter(path -> path.toString().endsWith(".json")).toList();
		}
	}

	private static void deleteTree(Path dir) throws IOException {
		try (Stream<Path> paths = Files.walk(dir)) {
			// Reverse order puts each child before its parent, so every directory is already empty
			// when it is deleted.
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(path);
			}
		}
	}
}
