/*
 * Checks the journal and codex, milestone claiming and the task-line screen. The host boots with a
 * codex override that sets one milestone at one completion paying two diamonds. Each test starts
 * from a reset board with the lighthouse task in progress, so a journal entry or completion exists
 * only once the test ends that task. Navigation uses fixed screen coordinates, and assertions read
 * screen text, screen classes and diamond counts.
 */
package com.gartafen.tidalcommission.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.client.screen.CommissionCodexScreen;
import com.gartafen.tidalcommission.client.screen.PlayerTaskLineScreen;
import com.gartafen.tidalcommission.client.screen.TidalCommissionScreen;
import example.ExampleHost;
import java.util.Map;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C15 (Records, Task lines), C21–C23: the journal, the codex milestones (one at 1 completion here) and the task lines. */
class RecordsScreensTest {
	private static ExampleHost host;
	private static Item diamond;

	@BeforeAll
	static void boot() {
		host = TestHosts.boot(2, Map.of("commission_codex.json", "{\"milestones\":[{\"completed\":1,\"rewards\":[{\"item\":\"minecraft:diamond\",\"count\":2}]}]}"));
		diamond = TestHosts.item("minecraft:diamond");
	}

	/** A fresh board with the lighthouse task (8 candles or 24 string) in progress in slot 1. */
	@BeforeEach
	void reset() {
		host.minecraft.setScreen(null);
		host.command("tc admin reset @s");
		host.player.getInventory().clearContent();
		TestHosts.testTask(host, "official/official_t1_lighthouse_wicks_01.json");
		host.tick(2);
	}

	private static boolean shows(String text) {
		return host.screen().contains(text);
	}

	@Test
	void journalListsFinishedCommissionsByFilter() { // C15, C21
		// These clicks end the lighthouse task as abandoned, as the "Abandoned: 1" line and the
		// Abandoned filter confirm. Fifteen ticks pass before the codex opens.
		host.click(140, 452);
		host.click(70, 452);
		host.tick(15);
		host.click(60, 495);
		assertInstanceOf(CommissionCodexScreen.class, host.minecraft.screen);
		for (String text : new String[] {"Abandoned: 1", "Wicks for the lighthouse", "Official, tier 1", "Day 1"}) {
			assertTrue(shows(text), text);
		}
		host.click(200, 405);
		// The Failure filter hides the abandoned entry; the Abandoned filter shows it again.
		assertFalse(shows("Wicks for the lighthouse"), "Failure filter");
		host.click(265, 405);
		assertTrue(shows("Wicks for the lighthouse"), "Abandoned filter");
		host.click(710, 415);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
	}

	@Test
	void codexMilestoneIsClaimedOnceReached() { // C22
		host.click(60, 495);
		host.click(530, 98);
		// Nothing has been completed yet, so this claim click must pay nothing.
		host.click(710, 415);
		assertEquals(0, TestHosts.count(host.player, diamond), "not reached: Claim does nothing");
		// Eight candles meet the lighthouse task's candle option.
		host.give("minecraft:candle", 8);
		host.minecraft.setScreen(null);
		host.command("tc open");
		// Hands the task in from the board and waits 15 ticks, taking the completed count to 1 and
		// reaching the milestone.
		host.click(70, 452);
		host.click(335, 457);
		host.click(420, 300);
		host.tick(15);
		host.click(60, 495);
		host.click(530, 98);
		assertTrue(shows("Completed: 1") && shows("Ready to claim"));
		host.click(710, 415);
		assertTrue(shows("Milestone reward") && shows("Claimed"));
		// Exactly the milestone's 2 diamonds, and only once it was reached.
		assertEquals(2, TestHosts.count(host.player, diamond));
		host.click(240, 396);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
	}

	@Test
	void taskLinesShowEachTaskStatus() { // C15, C23
		host.click(170, 495);
		assertInstanceOf(PlayerTaskLineScreen.class, host.minecraft.screen);
		// The task line starts at "0/4 done", with its first task Available and the final one
		// Locked.
		for (String text : new String[] {"Shipyard Launch", "0/4 done", "Mechanisms for the shipyard", "Available", "Final assembly", "Locked"}) {
			assertTrue(shows(text), text);
		}
		// No task in the line has been finished yet.
		assertFalse(shows("Completed"));
		host.click(830, 492);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
	}
}
