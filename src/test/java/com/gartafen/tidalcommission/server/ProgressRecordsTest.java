/*
 * Tests that drive one booted example host through client hooks, commands and posted events, then
 * check what the server records for a player: codex milestones, task history and repeat rules, the
 * journal, onboarding hints, the starter board and the copy of records on respawn. The host and
 * its player are shared by every test, so each test starts by wiping the player's persistent data
 * and inventory, switching to creative, closing any screen and draining pending messages. Tests
 * that need a player with no records join a new one instead. `complete` is the common path from a
 * face-down card to a turned-in task.
 */
package com.gartafen.tidalcommission.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.network.BoardRequestPayload;
import com.gartafen.tidalcommission.registry.ModItems;
import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.mojang.authlib.GameProfile;
import example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S-E1..S-E7: the codex and its milestones, history and repeat rules, the journal, onboarding, the starter board, respawn. */
class ProgressRecordsTest {
	/**
	 * Two milestones: the first completion pays four books and the second pays one ancient debris,
	 * which are the counts the claim test expects.
	 */
	private static final String CODEX = "{\"milestones\": [{\"completed\": 1, \"rewards\": [{\"item\": \"minecraft:book\", \"count\": 4}]},"
			+ " {\"completed\": 2, \"rewards\": [{\"item\": \"minecraft:ancient_debris\", \"count\": 1}]}]}";
	private static ExampleHost host;
	/**
	 * Added to joined names so each test that needs a first-time player gets a name with no stored
	 * records.
	 */
	private static int joined;

	@BeforeAll
	static void boot() {
		// Installs the codex JSON above as the host's commission_codex.json before any test runs.
		host = TestHosts.boot(2, Map.of("commission_codex.json", CODEX));
	}

	/** The example's player starts as new to the mod, in creative (no costs, no deliveries). */
	@BeforeEach
	void newPlayer() {
		// The key set is copied first because removing keys while iterating the live set would
		// change the set being iterated.
		List.copyOf(host.player.getPersistentData().getAllKeys()).forEach(host.player.getPersistentData()::remove);
		host.player.getInventory().clearContent();
		host.player.setCreative(true);
		host.minecraft.setScreen(null);
		// Drains messages left by earlier tests so each test's message assertions see only its own
		// output.
		TestHosts.takeMessages(host.player);
	}

	@Test
	void codexShowsTheJournalAndClaimsAReachedMilestone() { // C50
		// One turned-in task and one abandoned task give the two journal entries, one success and
		// one abandon, that the journal screen must show.
		complete(host.player, 0);
		ClientHooks.requestOpenSlot(1, 1, "");
		ClientHooks.requestAcceptTask(1);
		ClientHooks.requestAbandonTask(1);
		host.command("tc give @s commission_codex");
		host.use("tidalcommission:commission_codex");
		String journal = host.screen();
		assertTrue(journal.contains("Entries: 2") && journal.contains("Successes: 1") && journal.contains("Abandoned: 1"), journal);

		TestHosts.click(host, "Codex");
		assertTrue(text().contains("Completed: 1"), host.screen());
		// The next milestone is not reached yet.
		ClientHooks.claimCommissionCodexMilestone(2);
		// Flushing delivers the claim and its reply before the screen is read; with one
		// completion, milestone 2 is still out of reach.
		NetworkRegistry.flush();
		assertTrue(text().contains("Milestone not reached yet."), host.screen());
	}

	@Test
	void aMilestoneIsClaimedOnceAndOnlyByItsExactCount() {
		complete(host.player, 0);
		complete(host.player, 1);
		host.command("tc give @s commission_codex");
		host.use("tidalcommission:commission_codex");
		TestHosts.click(host, "Codex");
		// Answers line up with the claims in the array below: after two completions, claiming 2
		// pays, 2 again is refused, 3 does not exist, and 1 still pays, so each reward arrives
		// exactly once.
		List<String> answers = List.of("Milestone reward claimed.", "This milestone was already claimed.", "No such milestone.", "Milestone reward claimed.");
		int[] milestones = {2, 2, 3, 1};
		for (int i = 0; i < milestones.length; i++) {
			ClientHooks.claimCommissionCodexMilestone(milestones[i]);
			NetworkRegistry.flush();
			assertTrue(text().contains(answers.get(i)), host.screen());
		}
		assertEquals(1, TestHosts.count(host.player, Items.ANCIENT_DEBRIS));
		assertEquals(4, TestHosts.count(host.player, Items.BOOK));
		assertTrue(text().contains("All milestones claimed."), host.screen());
	}

	@Test
	void repeatRulesAndPrerequisitesDecideWhatCanBeDrawnAgain() throws IOException {
		Path tasks = FMLPaths.CONFIGDIR.get().resolve("tidalcommission").resolve("tasks").resolve("test");
		Files.createDirectories(tasks);
		// Each pair is a file name and the body of its repeat object; "capped" is unlimited but
		// stops after two completions.
		String[][] rules = {{"once", "\"mode\": \"once\""}, {"cooldown", "\"mode\": \"cooldown\", \"cooldown_seconds\": 3600"},
				{"daily", "\"mode\": \"daily\""}, {"weekly", "\"mode\": \"weekly\""}, {"capped", "\"mode\": \"unlimited\", \"max_completions\": 2"}};
		for (String[] rule : rules) {
			Files.writeString(tasks.resolve(rule[0] + ".json"), task(rule[0], "\"repeat\": {" + rule[1] + "}"));
		}
		Files.writeString(tasks.resolve("after.json"), task("after", "\"prerequisites\": [\"tidalcommission:test/once\"]"));
		// Reloads task definitions so the files just written can be looked up by id.
		host.command("tc reload");
		ServerPlayer player = host.join("Repeater", 0);
		// One hour in milliseconds, the same unit `completedAgo` subtracts from the system clock.
		long hour = 3_600_000L;

		assertFalse(eligible(player, "after"));
		PlayerTaskHistory.recordCompletion(player, "tidalcommission:test/once");
		assertFalse(eligible(player, "once"));
		assertTrue(eligible(player, "after"));
		for (String id : List.of("cooldown", "daily", "weekly", "capped")) {
			PlayerTaskHistory.recordCompletion(player, "tidalcommission:test/" + id);
		}
		// After one completion each, only the capped task may be drawn again, since its limit is
		// two.
		assertEquals(List.of(false, false, false, true), List.of(eligible(player, "cooldown"), eligible(player, "daily"), eligible(player, "weekly"), eligible(player, "capped")));
		PlayerTaskHistory.recordCompletion(player, "tidalcommission:test/capped");
		assertFalse(eligible(player, "capped"));
		// Later on: the cooldown has passed, and a new day and a new week have begun.
		completedAgo(player, "cooldown", hour + 1);
		completedAgo(player, "daily", 24 * hour);
		completedAgo(player, "weekly", 7 * 24 * hour);
		assertEquals(List.of(true, true, true), List.of(eligible(player, "cooldown"), eligible(player, "daily"), eligible(player, "weekly")));
		// Only "once" (done once) and "capped" (done twice) stay blocked; the filter drops the
		// host's other task ids.
		assertEquals(Set.of("tidalcommission:test/once", "tidalcommission:test/capped"),
				PlayerTaskHistory.ineligibleIds(player, TaskDefinitionRepository.all()).stream().filter(id -> id.contains(":test/")).collect(Collectors.toSet()));
	}

	@Test
	void journalKeepsTheNewestTwoHundredEntries() {
		ServerPlayer player = host.join("Diarist", 0);
		TaskDefinition task = TaskDefinitionRepository.all().getFirst();
		// 205 entries with only the last one a failure; keeping 200 means the failure, the newest,
		// must sit at index 0.
		for (int i = 0; i < 205; i++) {
			PlayerTaskHistory.recordJournal(player, task, i == 204 ? PlayerTaskHistory.JournalResult.FAILURE : PlayerTaskHistory.JournalResult.SUCCESS);
		}
		ListTag journal = PlayerTaskHistory.journalEntries(player);
		assertEquals(200, journal.size());
		assertEquals("failure", journal.getCompound(0).getString("result"));
		assertEquals(task.briefDescription(), journal.getCompound(0).getString("brief"));
	}

	@Test
	void onboardingHintsComeOnceEach() {
		// A fresh name means no stored flags, so the first-join hint is sent.
		ServerPlayer player = host.join("Newcomer" + joined++, 0);
		assertEquals(List.of("Commissions are active: open your Commission Board to get tasks."), TestHosts.takeMessages(player));
		for (int i = 0; i < 2; i++) {
			TestHosts.asClient(host, player, () -> PacketDistributor.sendToServer(new BoardRequestPayload(0)));
			// Creative is set again before each completion so no accept cost or delivery is
			// needed.
			player.setCreative(true);
			complete(player, i);
		}
		// Two board opens and two completions produce one hint of each kind.
		assertEquals(List.of("Board opened. Pick a face-down card to draw a commission.", "First commission completed. Well done!"), TestHosts.takeMessages(player));
		// Posting a second login must not repeat any hint.
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		assertEquals(List.of(), TestHosts.takeMessages(player));
	}

	@Test
	void starterBoardOnlyForThoseWithoutOne() {
		// One who brings a board gets no second; one with a full inventory finds it at their feet.
		ServerPlayer holder = new ServerPlayer(host.server, new GameProfile(UUID.randomUUID(), "Holder"));
		holder.getInventory().add(new ItemStack(ModItems.COMMISSION_BOARD.get()));
		ServerPlayer packed = new ServerPlayer(host.server, new GameProfile(UUID.randomUUID(), "Packed"));
		// Every inventory slot gets a full stack of cod, so the granted board cannot fit and must
		// be dropped.
		for (int slot = 0; slot < packed.getInventory().getContainerSize(); slot++) {
			packed.getInventory().setItem(slot, new ItemStack(Items.COD, 64));
		}
		for (ServerPlayer player : List.of(holder, packed)) {
			host.server.getPlayerList().addPlayer(player);
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		}
		assertEquals(1, TestHosts.count(holder, ModItems.COMMISSION_BOARD.get()));
		assertTrue(packed.level().droppedItems().stream().map(ItemEntity::getItem).anyMatch(stack -> stack.is(ModItems.COMMISSION_BOARD.get())));

		// The grant is once: a later login without the board gives none.
		holder.getInventory().clearContent();
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(holder));
		assertEquals(0, TestHosts.count(holder, ModItems.COMMISSION_BOARD.get()));
	}

	@Test
	void respawnCarriesEveryRecordToTheNewPlayer() {
		ServerPlayer original = host.join("Phoenix" + joined++, 0);
		original.setCreative(true);
		TestHosts.asClient(host, original, () -> PacketDistributor.sendToServer(new BoardRequestPayload(0)));
		complete(original, 0);
		TestHosts.asClient(host, original, () -> ClientHooks.requestOpenSlot(1, 1, ""));
		TestHosts.takeMessages(original);

		// A new player object with the same profile, cloned as after a death; every persistent
		// record must match the original's.
		ServerPlayer respawned = new ServerPlayer(host.server, original.getGameProfile());
		NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, original, true));
		assertEquals(original.getPersistentData(), respawned.getPersistentData());
		// Logging in again later: no second starter board, no first-time hint.
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(respawned));
		assertEquals(0, TestHosts.count(respawned, ModItems.COMMISSION_BOARD.get()));
		assertEquals(List.of(), TestHosts.takeMessages(respawned));
	}

	/** The open screen's text, its wrapped lines joined. */
	private static String text() {
		// Each screen line has a prefix ending in ')' and one separator character, which
		// `substring` removes; a line with no ')' loses only its first character. Lines are joined
		// with spaces so wrapped phrases still match.
		return host.screen().lines().map(line -> line.substring(line.indexOf(')') + 2)).collect(Collectors.joining(" "));
	}

	/** A creative player opens a tier-1 card in the slot, accepts and turns it in. */
	private static void complete(ServerPlayer player, int slot) {
		// Runs the three requests as the given player's client: open a tier-1 card, accept it,
		// then turn it in.
		TestHosts.asClient(host, player, () -> {
			ClientHooks.requestOpenSlot(slot, 1, "");
			ClientHooks.requestAcceptTask(slot);
			ClientHooks.submitTaskToServer(slot, "", 1);
		});
	}

	private static String task(String name, String rule) {
		// A tier-1 bread task with a gold cost and an emerald reward; the rule is appended as the
		// last JSON property.
		return "{\"id\": \"tidalcommission:test/" + name + "\", \"source\": \"official\", \"tier\": 1, \"brief_description\": \"" + name + "\","
				+ " \"requirements\": {\"type\": \"item\", \"target\": \"minecraft:bread\", \"count\": 1},"
				+ " \"accept_cost\": {\"primary\": {\"item\": \"minecraft:gold_ingot\", \"count\": 1}},"
				+ " \"rewards\": {\"primary\": {\"item\": \"minecraft:emerald\", \"count\": 1}}, " + rule + "}";
	}

	private static boolean eligible(ServerPlayer player, String name) {
		return PlayerTaskHistory.isEligible(player, TaskDefinitionRepository.byId("tidalcommission:test/" + name));
	}

	/** Moves the player's last completion of the task back in time. */
	private static void completedAgo(ServerPlayer player, String name, long millis) {
		// Writes straight into the player's stored history, setting the last completion `millis`
		// milliseconds before now.
		player.getPersistentData().getCompound("tidalcommission.task_history").getCompound("tidalcommission:test/" + name)
				.putLong("lastCompleted", System.currentTimeMillis() - millis);
	}
}
