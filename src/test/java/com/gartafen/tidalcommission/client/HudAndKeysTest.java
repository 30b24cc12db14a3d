/*
 * Drives one shared client-and-server test host through the commission tracker HUD, its two key
 * bindings, the completion toast and the debug command. Each test asserts on the rendered screen
 * text and the chat messages. Because the host boots once for the whole class, every test depends
 * on reset to clear the board, the inventory, the saved HUD settings and the open screen, then
 * tick and drain old messages. Tests start tasks through startTask, act with key presses, kills,
 * gives and commands, and check substrings of host.screen().
 */
package com.gartafen.tidalcommission.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.client.screen.CommissionTrackerHud;
import example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C26–C29, C48: the tracker HUD and its keys, the completed toast and the client /tc debug (C30 and C50 are BoardPlayTest's). */
class HudAndKeysTest {
	/**
	 * Task file used by most tests; the "Drowned patrol", "16:00" and "Defeat Drowned (0/5)"
	 * strings asserted below come from running it.
	 */
	private static final String DROWNED_TASK = "official/official_t1_drowned_patrol_08.json";
	/**
	 * Shared by every test because boot runs once, so anything one test leaves behind carries into
	 * the next unless reset undoes it.
	 */
	private static ExampleHost host;

	@BeforeAll
	static void boot() {
		host = TestHosts.boot();
	}

	/** A fresh board, an empty inventory, the HUD settings at their defaults (tracker off) and no screen. */
	@BeforeEach
	void reset() {
		host.command("tc admin reset @s");
		host.player.getInventory().clearContent();
		ClientUiSettings.resetDefaults();
		CommissionTrackerHud.reset();
		host.minecraft.setScreen(null);
		// The ticks run before the drain below, so any messages produced while they run are
		// discarded too.
		host.tick(200);
		// Called only to empty both message queues, so each test's first messages() call sees only
		// its own output.
		messages();
	}

	private static String screen() {
		return host.screen();
	}

	/** What both sides showed the player since the last call. */
	private static List<String> messages() {
		// Collects the server player's messages first, then the local client player's, in one new
		// list.
		List<String> all = new ArrayList<>(TestHosts.takeMessages(host.player));
		all.addAll(TestHosts.takeMessages(host.localPlayer));
		return all;
	}

	private static void startTask(String file) {
		TestHosts.testTask(host, file);
		// Closes any screen and ticks once, because the HUD is hidden while a screen is open
		// (asserted in C26).
		host.minecraft.setScreen(null);
		host.tick(1);
	}

	@Test
	void trackerHudShowsTrackedTasksWithLiveProgress() { // C26
		startTask(DROWNED_TASK);
		// Reset restored the default tracker-off setting, so nothing shows until the toggle key is
		// pressed.
		assertFalse(screen().contains("Commissions"), "hidden by default");
		host.key("key.tidalcommission.toggle_tracker_hud");
		assertTrue(screen().contains("Drowned patrol") && screen().contains("16:00") && screen().contains("Defeat Drowned (0/5)"));
		// Checked right after the kill with no extra ticks, so progress must update from 0/5 to
		// 1/5 at once.
		host.kill("minecraft:drowned");
		assertTrue(screen().contains("Defeat Drowned (1/5)"));
		host.command("tc open");
		assertFalse(screen().contains("Defeat Drowned"), "hidden while a screen is open");
	}

	@Test
	void hudKeyTogglesAndSavesTheTracker() throws IOException { // C27
		// Read after each key press, so the toggle must be written to disk immediately.
		var file = FMLPaths.CONFIGDIR.get().resolve("tidalcommission/client_ui.json");
		host.key("key.tidalcommission.toggle_tracker_hud");
		assertTrue(messages().contains("Commission tracker shown"));
		assertTrue(Files.readString(file).contains("\"tracker_enabled\": true"));
		host.key("key.tidalcommission.toggle_tracker_hud");
		assertTrue(messages().contains("Commission tracker hidden"));
		assertTrue(Files.readString(file).contains("\"tracker_enabled\": false"));
		host.command("tc open");
		// The board screen is open here, so the key press must produce no message at all.
		host.key("key.tidalcommission.toggle_tracker_hud");
		assertTrue(messages().isEmpty(), "not with a screen open");
	}

	@Test
	void cycleKeyExpandsTheNextTrackedTask() { // C28
		startTask(DROWNED_TASK);
		startTask("official/official_t3_clocktower_replacement_01.json");
		// Two tracked tasks; one press expands the clocktower task ("Clock  0/1") and collapses
		// the drowned one.
		host.key("key.tidalcommission.cycle_tracked_task");
		assertTrue(ClientUiSettings.trackerEnabled(), "cycling shows the HUD");
		assertTrue(screen().contains("Clock  0/1"));
		assertFalse(screen().contains("Defeat Drowned"));
		// No screen change or extra tick comes before the check, so the clock carried in the
		// inventory completes the objective live.
		host.give("minecraft:clock", 1);
		assertTrue(screen().contains("All objectives done"), "carried items count live");
		// A second press wraps back to the drowned task.
		host.key("key.tidalcommission.cycle_tracked_task");
		assertTrue(screen().contains("Defeat Drowned (0/5)"));
	}

	@Test
	void finishingTheObjectivesShowsTheCompletedToast() { // C29
		startTask(DROWNED_TASK);
		// Five kills take the objective from 0/5 to 5/5, which completes the task.
		for (int i = 0; i < 5; i++) {
			host.kill("minecraft:drowned");
		}
		assertTrue(screen().contains("Commission complete") && screen().contains("Drowned patrol"));
		// At 20 ticks per second, 100 ticks are 5 seconds, so 101 is just past the toast's
		// lifetime.
		host.tick(101);
		assertFalse(screen().contains("Commission complete"), "the toast lasts 5 seconds");
	}

	@Test
	void debugCommandTogglesAndResetsTheBoard() { // C48
		startTask(DROWNED_TASK);
		// The first toggle both switches debug on and resets the board, so the accepted task is
		// gone from the reopened board.
		host.command("tc debug");
		assertTrue(messages().containsAll(List.of("Commission debug mode on.", "Commission board reset.")));
		host.command("tc open");
		host.tick(1);
		assertFalse(screen().contains("Accepted"));
		host.command("tc debug");
		// assertEquals on the whole list shows that switching off prints no reset message.
		assertEquals(List.of("Commission debug mode off."), messages());
	}
}
