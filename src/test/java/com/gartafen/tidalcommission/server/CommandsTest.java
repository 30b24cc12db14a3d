/*
 * Drives the /tc commands end to end on one example host that is booted once, as the operator host
 * player and as "Second" with permission 0. Before each test both boards and stages are reset,
 * inventories are emptied and queued chat is drained, so every reply a test reads comes from its
 * own commands. Helpers run a command and return the chat it produced, open a board slot by
 * sending the open payload, and read slot state straight from the player's persistent board NBT.
 * Tests that edit files under the config folder put them back in a finally block and reload, so
 * later tests see the shipped config.
 */
package com.gartafen.tidalcommission.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.client.screen.TidalCommissionScreen;
import com.gartafen.tidalcommission.network.AbandonTaskPayload;
import com.gartafen.tidalcommission.network.OpenSlotPayload;
import example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S-B2, S-F1..S-F3, S-G1..S-G6: the /tc commands typed as a user would, by an operator and by a player with permission 0. */
class CommandsTest {
	/**
	 * Prefix of every task id in the official source; writeTask and the expected replies both join
	 * it with a file name.
	 */
	private static final String ID = "tidalcommission:official/";
	private static ExampleHost host;
	private static ServerPlayer second;
	private static Path config;

	@BeforeAll
	static void boot() {
		host = TestHosts.boot();
		// Permission 0 makes the operator branches invisible to this player, while the host player
		// stays at level 2.
		second = host.join("Second", 0);
		config = FMLPaths.CONFIGDIR.get().resolve("tidalcommission");
	}

	@BeforeEach
	void fresh() {
		// Resets both boards and stages first, then drains the chat those commands produced so it
		// cannot leak into a test's assertions.
		host.command("tc admin reset @a");
		host.command("tc stage clear @a");
		host.player.getInventory().clearContent();
		second.getInventory().clearContent();
		TestHosts.takeMessages(host.player);
		TestHosts.takeMessages(second);
	}

	@Test
	void openCommandOpensTheBoardAndAdminOpenReportsItsTargets() { // S-B2, C3
		// The client screen opening shows that the reply from the server reached the client.
		run("tc open");
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		// Closing the screen lets the next instance check prove that the admin command opened it
		// again.
		host.minecraft.setScreen(null);
		// "@a" matches both joined players, the host player and Second, hence 2.
		assertEquals(List.of("Opened the board for 2 player(s)."), run("tc admin open @a"));
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		assertEquals(List.of("Opened the board for 1 player(s)."), run("tc admin open Second"));
		assertEquals(List.of("No player was found"), run("tc admin open Nobody"));
	}

	@Test
	void openNeedsThePlayerCommandSwitchAndBoardAccess() throws IOException {
		Path rules = config.resolve("commission_rules.json");
		String original = Files.readString(rules);
		try {
			// Switches board access to board_required and reloads; Second carries no board item,
			// so it is refused.
			Files.writeString(rules, original.replace("\"always_available\"", "\"board_required\""));
			run("tc reload");
			assertEquals(List.of("You cannot open the commission board now."), runAs(second, "tc open"));
			run("tc give Second commission_board");
			// With the board item in hand the open succeeds silently, so no chat comes back.
			assertEquals(List.of(), runAs(second, "tc open"));
			// The admin command skips every access check.
			second.getInventory().clearContent();
			assertEquals(List.of("Opened the board for 1 player(s)."), run("tc admin open Second"));

			// Built from the original text, so board access goes back to always_available and only
			// the player command is switched off; even the operator's plain "tc open" is refused.
			Files.writeString(rules, original.replace("\"player_command\": true", "\"player_command\": false"));
			run("tc reload");
			assertEquals(List.of("You cannot open the commission board now."), run("tc open"));
		} finally {
			Files.writeString(rules, original);
			run("tc reload");
		}
	}

	@Test
	void permissionZeroIsRefusedEveryOperatorBranch() {
		// Each operator branch is hidden from a permission-0 source, so the dispatcher answers as
		// if the command did not exist.
		for (String command : List.of("tc reload", "tc doctor", "tc stage add @s x", "tc admin reset @s", "tc give @s dispatch_token", "tc debug")) {
			List<String> reply = runAs(second, command);
			assertTrue(reply.size() == 1 && reply.getFirst().startsWith("Unknown or incomplete command"), command + ": " + reply);
		}
		// Proves the refused give handed out nothing.
		assertEquals(0, TestHosts.count(second, TestHosts.item("tidalcommission:dispatch_token")));

		// Typed in chat, "/tc debug" is the client's toggle; its reset payload is refused on the server.
		host.give("minecraft:gold_ingot", 5);
		// Slot 0 is turned face up first, so a reset would be visible as FACE_DOWN.
		open(0);
		// Run through host.command, "tc debug" is handled by the client's own toggle, which then
		// sends the reset payload that the server refuses at level 0.
		host.player.setPermissionLevel(0);
		try {
			assertEquals(List.of("You need operator permission to reset the board."), run("tc debug"));
			assertEquals("Commission debug mode on.", TestHosts.takeMessages(host.localPlayer).getLast());
			// Still face up: the refused reset left the board alone.
			assertEquals("FACE_UP", state(host.player, 0));
			// Toggles debug mode off again so the next test starts with it off.
			run("tc debug");
		} finally {
			host.player.setPermissionLevel(2);
		}
	}

	@Test
	void stageCommandsReportHowManyPlayersChanged() {
		// Player and Second both gain harbor; Second then also gains deep.
		assertEquals(List.of("Added stage to 2 player(s): harbor"), run("tc stage add @a harbor"));
		assertEquals(List.of("Added stage to 1 player(s): deep"), run("tc stage add Second deep"));
		assertEquals(List.of("Stages of Second: deep, harbor"), run("tc stage list Second"));
		// Only Player is named, so one player changes; removing it again from @s changes nobody
		// and lists as "-".
		assertEquals(List.of("Removed stage from 1 player(s): harbor"), run("tc stage remove Player harbor"));
		assertEquals(List.of("Removed stage from 0 player(s): harbor"), run("tc stage remove @s harbor"));
		assertEquals(List.of("Stages of Player: -"), run("tc stage list @s"));
		// Second still holds deep and harbor while Player holds none: 2 stages in all, over the 2
		// targeted players.
		assertEquals(List.of("Removed 2 stage(s) from 2 player(s)."), run("tc stage clear @a"));
		assertEquals(List.of("No player was found"), run("tc stage add Nobody harbor"));
	}

	@Test
	void stageNamesAreLowerCasedCutAndFiltered() {
		// The reply echoes the name as typed, but it is stored lower-cased, so adding harbor.gate
		// next changes nobody.
		assertEquals(List.of("Added stage to 1 player(s): Harbor.GATE"), run("tc stage add @s Harbor.GATE"));
		assertEquals(List.of("Added stage to 0 player(s): harbor.gate"), run("tc stage add @s harbor.gate"));
		// Nothing survives filtering of "+++", so no player gains a stage.
		assertEquals(List.of("Added stage to 0 player(s): +++"), run("tc stage add @s +++"));
		run("tc stage add @s a+b");
		// "a+b" is stored as "ab"; the 90-character name is lower-cased and cut to 80 characters,
		// the "ab".repeat(40) in the listing, which is sorted.
		run("tc stage add @s " + "Ab".repeat(45));
		assertEquals(List.of("Stages of Player: ab, " + "ab".repeat(40) + ", harbor.gate"), run("tc stage list @s"));
		// "A+B" is filtered and lower-cased to "ab" before matching, so it removes the stored
		// stage.
		assertEquals(List.of("Removed stage from 1 player(s): A+B"), run("tc stage remove @s A+B"));
	}

	@Test
	void stageRulesGateWhatTheBoardDraws() throws IOException {
		Path tasks = config.resolve("tasks");
		Path aside = config.resolve("tasks-aside");
		// Moves the shipped tasks aside so the single written task is the only one loaded, as the
		// reload reply confirms.
		Files.move(tasks, aside);
		try {
			writeTask("gated", "\"stage_rules\": {\"requires_all\": [\"Harbor\"], \"excludes\": [\"storm\"]},");
			assertEquals(List.of("Reloaded commissions: 1 tasks."), run("tc reload"));
			host.give("minecraft:gold_ingot", 5);
			open(0);
			// Without the required stage, opening slot 0 leaves it face down.
			assertEquals("FACE_DOWN", state(host.player, 0));
			// Lower-case "harbor" satisfies the rule written as "Harbor", so stage names are
			// compared lower-cased.
			run("tc stage add @s harbor");
			open(0);
			assertEquals("FACE_UP", state(host.player, 0));
			assertEquals(ID + "gated", slot(host.player, 0).getString("definition"));
			// "storm" is in the task's excludes, so the next slot opened stays face down.
			run("tc stage add @s storm");
			open(1);
			assertEquals("FACE_DOWN", state(host.player, 1));
		} finally {
			// The temporary folder is deleted first because Files.move refuses to replace a target
			// that exists.
			delete(tasks);
			Files.move(aside, tasks);
			run("tc reload");
		}
	}

	@Test
	void reloadReportsSkippedFilesImpossibleStagesAndNoUsableSource() throws IOException {
		Path rules = config.resolve("commission_rules.json");
		String original = Files.readString(rules);
		try {
			// Malformed JSON, so this file is skipped. Of the three valid files, zz_never requires
			// a stage it also excludes, since names compare lower-cased, and zz_never_any excludes
			// every stage it accepts; zz_possible can still pass through "b".
			Files.writeString(config.resolve("tasks/official/zz_broken.json"), "{ \"id\": broken");
			writeTask("zz_never", "\"stage_rules\": {\"requires_all\": [\"nether\"], \"excludes\": [\"Nether\"]},");
			writeTask("zz_never_any", "\"stage_rules\": {\"requires_any\": [\"a\", \"b\"], \"excludes\": [\"b\", \"a\"]},");
			writeTask("zz_possible", "\"stage_rules\": {\"requires_any\": [\"a\", \"b\"], \"excludes\": [\"a\"]},");
			// 25 tasks means the 22 shipped tasks plus the three valid written ones.
			assertEquals(List.of("Reloaded commissions: 25 tasks.", "1 task files were skipped; see the log.",
					"Stage rules that can never pass: " + ID + "zz_never, " + ID + "zz_never_any"), run("tc reload"));

			// String.replace changes every occurrence, so every source that was enabled is
			// switched off.
			Files.writeString(rules, original.replace("\"enabled\": true", "\"enabled\": false"));
			assertEquals("No enabled source with weight and tasks; no commissions can be offered.", run("tc reload").getLast());
		} finally {
			Files.writeString(rules, original);
			// The written files are removed before the reload so the next test sees 22 tasks
			// again.
			Stream.of("zz_broken", "zz_never", "zz_never_any", "zz_possible").forEach(name -> config.resolve("tasks/official/" + name + ".json").toFile().delete());
			run("tc reload");
		}
	}

	@Test
	void doctorReportsTheTasksAndThePlayersView() {
		List<String> report = run("tc doctor");
		// Only the first five report lines are fixed; the source lines after them depend on the
		// shipped source config.
		assertEquals(List.of("Commission check: 22 tasks loaded", "Task files: 22 found, 22 loaded, 0 skipped",
				"Stage rules: 0 tasks with rules, 0 hidden without stages, 0 impossible",
				"Prerequisites: 3 tasks with rules, 3 immediate, 0 invalid", "Tier 1: 6 tasks"), report.subList(0, 5));
		assertTrue(report.contains("Source shipyard: enabled false, weight 0, 4 tasks"), report.toString());
		assertEquals("No problems found.", report.getLast());

		run("tc stage add Second harbor");
		// The per-player report starts with that player's stages and how many tasks the stages let
		// through.
		assertEquals(List.of("Player Second, stages: harbor", "Stage rules: 22 available, 0 blocked, of 22 tasks", "Tier 1: 6 usable tasks"),
				run("tc doctor Second").subList(0, 3));
		assertEquals(List.of("No player was found"), run("tc doctor Nobody"));
	}

	@Test
	void doctorFindsBrokenPrerequisitesAndCountsStageGatedTasks() throws IOException {
		try {
			// zz_needs_ghost points at a task that does not exist; zz_cycle_a and zz_cycle_b need
			// each other, so each is reported as reaching itself.
			writeTask("zz_needs_ghost", "\"prerequisites\": [\"" + ID + "ghost\"],");
			writeTask("zz_cycle_a", "\"prerequisites\": [\"" + ID + "zz_cycle_b\"],");
			writeTask("zz_cycle_b", "\"prerequisites\": [\"" + ID + "zz_cycle_a\"],");
			writeTask("zz_gated", "\"stage_rules\": {\"requires_any\": [\"harbor\"], \"weight_modifiers\": [{\"requires_all\": [\"storm\"], \"multiply\": 0}]},");
			run("tc reload");
			List<String> report = run("tc doctor");
			assertTrue(report.contains("Stage rules: 1 tasks with rules, 1 hidden without stages, 0 impossible"), report.toString());
			// 6 tasks with prerequisites: 3 shipped and 3 written. The 3 immediate ones are
			// shipped; the 3 invalid ones are the written ones.
			assertTrue(report.contains("Prerequisites: 6 tasks with rules, 3 immediate, 3 invalid"), report.toString());
			assertTrue(report.contains("Invalid prerequisites: " + ID + "zz_cycle_a -> " + ID + "zz_cycle_a, "
					+ ID + "zz_cycle_b -> " + ID + "zz_cycle_b, " + ID + "zz_needs_ghost -> " + ID + "ghost"), report.toString());
			assertEquals("Problems found: no tasks, no usable source, or invalid prerequisites.", report.getLast());

			// The gated task needs "harbor"; "storm" multiplies its weight to 0.
			assertEquals("Stage rules: 25 available, 1 blocked, of 26 tasks", run("tc doctor Second").get(1));
			run("tc stage add Second harbor");
			assertEquals("Stage rules: 26 available, 0 blocked, of 26 tasks", run("tc doctor Second").get(1));
			run("tc stage add Second storm");
			// Once storm is added the weight modifier multiplies the gated task's weight by 0, so
			// it counts as blocked again.
			assertEquals("Stage rules: 25 available, 1 blocked, of 26 tasks", run("tc doctor Second").get(1));
		} finally {
			Stream.of("zz_needs_ghost", "zz_cycle_a", "zz_cycle_b", "zz_gated").forEach(name -> config.resolve("tasks/official/" + name + ".json").toFile().delete());
			run("tc reload");
		}
	}

	@Test
	void adminResetRefreshAndClearTimers() {
		// Gold pays for two opened slots.
		host.give("minecraft:gold_ingot", 10);
		run("tc stage add @s harbor");
		open(0);
		open(1);
		// Abandoning slot 1 puts it under a penalty timer.
		PacketDistributor.sendToServer(new AbandonTaskPayload(1));
		NetworkRegistry.flush();
		assertEquals("PENALTY", state(host.player, 1));

		// Clearing timers drops slot 1's penalty back to face down, but leaves the face-up slot 0
		// and its deadline.
		assertEquals(List.of("Cleared timers for 1 player(s)."), run("tc admin clear_timers @s"));
		assertEquals("FACE_DOWN", state(host.player, 1));
		assertEquals(0L, slot(host.player, 1).getLong("penaltyUntilEpochMillis"));
		assertEquals("FACE_UP", state(host.player, 0));
		assertTrue(slot(host.player, 0).getLong("deadlineGameTime") > 0);

		// Refresh turns the face-up slot back down.
		assertEquals(List.of("Refreshed the board of 1 player(s)."), run("tc admin refresh Player"));
		assertEquals("FACE_DOWN", state(host.player, 0));
		open(0);
		assertEquals(List.of("Reset the board of 2 player(s)."), run("tc admin reset @a"));
		assertEquals("FACE_DOWN", state(host.player, 0));
		// A board reset keeps the player's stages.
		assertEquals(List.of("Stages of Player: harbor"), run("tc stage list @s"));
		assertEquals(List.of("No player was found"), run("tc admin clear_timers Nobody"));
	}

	@Test
	void debugResetsOnlyTheCallersBoard() {
		host.give("minecraft:gold_ingot", 10);
		// Typed in chat: the client's "/tc debug" toggles debug mode and sends the reset payload.
		open(0);
		// Run through host.command, the command is handled by the client; turning debug on sends
		// the reset payload, so slot 0 goes face down.
		run("tc debug");
		assertEquals("Commission debug mode on.", TestHosts.takeMessages(host.localPlayer).getLast());
		assertEquals("FACE_DOWN", state(host.player, 0));
		open(0);
		// Turning debug off sends no reset, so slot 0 stays face up.
		run("tc debug");
		assertEquals("Commission debug mode off.", TestHosts.takeMessages(host.localPlayer).getLast());
		assertEquals("FACE_UP", state(host.player, 0));
		open(0);
		run("tc debug reset");
		assertEquals("FACE_DOWN", state(host.player, 0));

		// The server's own branch, reached through the server dispatcher.
		open(0);
		// Through the server dispatcher the reset happens on the server and it replies with its
		// own message.
		assertEquals(List.of("Commission board reset."), runAs(host.player, "tc debug"));
		assertEquals("FACE_DOWN", state(host.player, 0));
		open(0);
		assertEquals(List.of("Commission board reset."), runAs(host.player, "tc debug reset"));
		assertEquals("FACE_DOWN", state(host.player, 0));
	}

	@Test
	void giveHandsOneItemToEachTargetAndDropsWhatDoesNotFit() {
		// Each target gets exactly one item.
		assertEquals(List.of("Gave 2 player(s) one dispatch_token."), run("tc give @a dispatch_token"));
		assertEquals(1, TestHosts.count(host.player, TestHosts.item("tidalcommission:dispatch_token")));
		assertEquals(1, TestHosts.count(second, TestHosts.item("tidalcommission:dispatch_token")));
		assertEquals(List.of("Gave 1 player(s) one guarantee_voucher."), run("tc give Second guarantee_voucher"));
		assertEquals(1, TestHosts.count(second, TestHosts.item("tidalcommission:guarantee_voucher")));

		// Fills every inventory slot with a full stack of diamonds, so the next give cannot fit
		// and has to be dropped into the world.
		for (int i = 0; i < second.getInventory().getContainerSize(); i++) {
			second.getInventory().setItem(i, new ItemStack(Items.DIAMOND, 64));
		}
		run("tc give Second commission_codex");
		assertTrue(second.level().droppedItems().getLast().getItem().is(TestHosts.item("tidalcommission:commission_codex")));
		// diamond is not one of the item names the command accepts, so the command does not parse.
		assertTrue(run("tc give @s diamond").getFirst().startsWith("Unknown or incomplete command"));
	}

	/**
	 * Executes as the host player through the host, then drains and returns the host player's
	 * chat.
	 */
	private static List<String> run(String command) {
		host.command(command);
		return TestHosts.takeMessages(host.player);
	}

	/**
	 * Runs on the server dispatcher with the player's own command source; the flush delivers
	 * queued payloads before the chat is read.
	 */
	private static List<String> runAs(ServerPlayer player, String command) {
		host.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
		NetworkRegistry.flush();
		return TestHosts.takeMessages(player);
	}

	private static void open(int slot) {
		PacketDistributor.sendToServer(new OpenSlotPayload(slot, 1, "official"));
		NetworkRegistry.flush();
		// Drains the open's chat so it is not counted in the next run's reply.
		TestHosts.takeMessages(host.player);
	}

	private static CompoundTag slot(ServerPlayer player, int slot) {
		// Reads the saved board straight from persistent data, so it shows the server-side state
		// after the last flush.
		return player.getPersistentData().getCompound("tidalcommission.board").getList("slots", Tag.TAG_COMPOUND).getCompound(slot);
	}

	private static String state(ServerPlayer player, int slot) {
		return slot(player, slot).getString("state");
	}

	private static void writeTask(String name, String extra) throws IOException {
		Files.createDirectories(config.resolve("tasks/official"));
		// The extra fragment is spliced in before "requirements", so it has to end with a comma;
		// every written task is a tier-1 official task with one gold as its cost.
		Files.writeString(config.resolve("tasks/official/" + name + ".json"), "{\"id\": \"" + ID + name + "\", \"source\": \"official\", \"tier\": 1, " + extra
				+ " \"requirements\": {\"type\": \"kill_entity\", \"target\": \"minecraft:drowned\", \"count\": 5},"
				+ " \"accept_cost\": {\"primary\": {\"item\": \"minecraft:gold_ingot\", \"count\": 1}},"
				+ " \"rewards\": {\"primary\": {\"item\": \"minecraft:emerald\", \"count\": 1}}}");
	}

	private static void delete(Path folder) throws IOException {
		try (Stream<Path> paths = Files.walk(folder)) {
			// Reverse order visits files before their folders, so every folder is empty by the
			// time it is deleted.
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}
}
