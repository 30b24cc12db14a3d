/*
 * Drives the board screens as a player would, through the test host's key presses, clicks at fixed
 * screen coordinates and ticks, then checks the rendered text, the inventory and the saved session
 * files. All tests share one host booted with a rules file that makes slot 5 a directed slot with
 * a 1.5 cost multiplier and gives tier 3 tasks a 0.001-day duration. Before each test reset closes
 * any screen, resets the player's board by command, empties the inventory and drains leftover
 * messages. Tests that rewrite commission_rules.json put the original back and reload in finally.
 * Because clicks are raw coordinates, moving a widget in a screen means updating the matching
 * numbers here.
 */
package com.gartafen.tidalcommission.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.client.screen.TidalCommissionDetailScreen;
import com.gartafen.tidalcommission.client.screen.TidalCommissionScreen;
import com.gartafen.tidalcommission.network.OpenSlotPayload;
import example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C1–C12, C15: reaching the board and playing its cards as a player does (slot 5 is a directed slot here, tier 3 tasks last 200 ticks). */
class BoardScreenTest {
	private static final String OPEN_KEY = "key.tidalcommission.open_board";
	private static ExampleHost host;
	/**
	 * Looked up once so the inventory checks can count it.
	 */
	private static Item gold;

	@BeforeAll
	static void boot() {
		host = TestHosts.boot(2, Map.of("commission_rules.json", "{\"directed_slots\":[{\"enabled\":true,\"slot\":5,\"cost_multiplier\":1.5}],"
				+ "\"timing\":{\"task_duration_days\":{\"3\":0.001}}}"));
		gold = TestHosts.item("minecraft:gold_ingot");
	}

	@BeforeEach
	void reset() {
		host.minecraft.setScreen(null);
		host.command("tc admin reset @s");
		host.player.getInventory().clearContent();
		// One tick lets the reset reach the client before leftover messages are drained.
		host.tick(1);
		TestHosts.takeMessages(host.player);
	}

	private static boolean shows(String text) {
		return host.screen().contains(text);
	}

	/** Picks heart 1 of slot 1 and confirms, then lets the card flip over. */
	private static void openFirstSlot() {
		host.command("tc open");
		host.click(60, 80);
		host.click(80, 310);
		// The 15 ticks let the card finish flipping before callers read it.
		host.tick(15);
	}

	@Test
	void hotkeyOpensAndClosesTheBoard() throws IOException { // C1, C4
		host.key(OPEN_KEY);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		assertTrue(shows("Records") && shows("Task lines"));
		// The same key closes the board; after the inventory screen opens, the key swaps it for
		// the board, and the inventory key then closes the board.
		host.key(OPEN_KEY);
		assertNull(host.minecraft.screen);
		host.key("key.inventory");
		host.key(OPEN_KEY);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		host.key("key.inventory");
		assertNull(host.minecraft.screen);

		// Emptied so the only session file afterwards is the one this sequence writes.
		Path dir = Files.createDirectories(host.minecraft.gameDirectory.toPath().resolve("local/tidalcommission"));
		try (var files = Files.list(dir)) {
			for (Path file : files.toList()) {
				Files.delete(file);
			}
		}
		host.give("minecraft:gold_ingot", 1);
		host.command("tc open");
		host.click(60, 80);
		host.click(80, 310);
		// Closing with the hotkey mid-flip must still save the card as FACE_UP.
		host.key(OPEN_KEY);
		try (var files = Files.list(dir)) {
			assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("\"FACE_UP\""), "the card flipping over is settled and saved");
		}
	}

	@Test
	void hotkeyFollowsTheSyncedAccessMode() throws IOException { // C1 gates
		Path rules = FMLPaths.CONFIGDIR.get().resolve("tidalcommission/commission_rules.json");
		String original = Files.readString(rules);
		try {
			for (String mode : new String[] {"external_only", "board_required"}) {
				// Each mode replaces always_available; the refresh pushes the synced mode to the
				// client, and without a board item the key must open nothing in either mode.
				Files.writeString(rules, original.replace("\"always_available\"", "\"" + mode + "\""));
				host.command("tc reload");
				host.command("tc admin refresh @s");
				host.key(OPEN_KEY);
				assertNull(host.minecraft.screen, mode);
			}
			// The last mode written is board_required, so carrying the board item lets the key
			// open the board.
			host.give("tidalcommission:commission_board", 1);
			host.key(OPEN_KEY);
			assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		} finally {
			Files.writeString(rules, original);
			host.command("tc reload");
			host.command("tc admin refresh @s");
		}
	}

	@Test
	void inventoryTabOpensTheBoardUnlessSwitchedOff() throws IOException { // C2
		host.key("key.inventory");
		assertTrue(shows("[tidalcommission:commission_board]"));
		// Clicks the board tab drawn on the inventory screen.
		host.click(552, 360);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);

		Path rules = FMLPaths.CONFIGDIR.get().resolve("tidalcommission/commission_rules.json");
		String original = Files.readString(rules);
		try {
			// Relies on the rules file containing the exact text "inventory_button": true;
			// otherwise the replace changes nothing.
			Files.writeString(rules, original.replace("\"inventory_button\": true", "\"inventory_button\": false"));
			host.command("tc reload");
			host.command("tc open");
			host.minecraft.setScreen(null);
			host.key("key.inventory");
			assertFalse(shows("[tidalcommission:commission_board]"), "the synced setting hides the tab");
		} finally {
			Files.writeString(rules, original);
			host.command("tc reload");
		}
	}

	@Test
	void openBoardFollowsTheServerAndSavesTheSessionFile() throws IOException { // C5, C6
		host.command("tc open");
		// Polls up to 300 times, 50 ticks each, until the automatic offer shows.
		for (int i = 0; i < 300 && !shows("Accept within"); i++) {
			host.tick(50);
		}
		assertTrue(shows("Accept within"), "the automatic offer reached the open board");
		Path dir = host.minecraft.gameDirectory.toPath().resolve("local/tidalcommission");
		Path file;
		try (var files = Files.list(dir)) {
			file = files.findFirst().orElseThrow();
		}
		assertTrue(file.getFileName().toString().startsWith("singleplayer_"));
		assertTrue(Files.readString(file).contains("\"FACE_UP\""));
		// Deleting first proves that the logout event writes the file anew.
		Files.delete(file);
		NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
		assertTrue(Files.exists(file), "logging out writes the board file");
		// The next session start reads the file back into the board, which the next logout saves.
		host.minecraft.setScreen(null);
		host.tick(1);
		NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
		assertTrue(Files.readString(file).contains("\"FACE_UP\""), "the saved board is loaded at the session start");
	}

	@Test
	void anOpenDetailReturnsToTheBoardWhenItsTaskRunsOut() { // C5
		// The tier 3 task runs on this host's shortened tier 3 duration, so the 240 ticks below
		// outlast it.
		TestHosts.testTask(host, "official/official_t3_clocktower_replacement_01.json");
		host.tick(2);
		host.click(70, 452);
		assertInstanceOf(TidalCommissionDetailScreen.class, host.minecraft.screen);
		host.tick(240);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen, "the expiry state has no message");
		assertTrue(shows("Penalty"));
	}

	@Test
	void messagesWithNoScreenGoToTheActionBar() { // C7
		host.give("minecraft:gold_ingot", 2);
		// Asks for a tier 2 card with no screen open; flushing delivers the request and the
		// server's reply.
		PacketDistributor.sendToServer(new OpenSlotPayload(1, 2, ""));
		NetworkRegistry.flush();
		assertTrue(TestHosts.takeMessages(host.localPlayer).contains("Drew a Tier 2 commission."));
	}

	@Test
	void heartOpensASlotOnlyAfterConfirm() { // C8, C10
		host.give("minecraft:gold_ingot", 3);
		host.command("tc open");
		// Heart 2 of slot 1 asks for a tier 2 card at 2 gold; Wait at (150, 310) closes the prompt
		// without taking anything.
		host.click(112, 80);
		assertTrue(shows("Open a Tier 2 card") && shows("for 2 Gold Ingot?"));
		host.click(150, 310);
		assertFalse(shows("Open a Tier 2 card"), "Wait closes the dialog");
		assertEquals(3, TestHosts.count(host.player, gold));
		openFirstSlot();
		// The tier 1 card cost one gold, leaving 3 - 1 = 2.
		assertEquals(2, TestHosts.count(host.player, gold));
		assertTrue(shows("Drew a Tier 1 commission."));
		for (String label : new String[] {"Requirement", "Accept cost", "Duration: 0.80d", "Accept within 10m 0s", "Reward", "Accept", "Abandon"}) {
			assertTrue(shows(label), label);
		}
	}

	@Test
	void openingWithoutTheCostIsRefused() { // C10 rule
		// The inventory is empty after reset, so the cost check refuses the card.
		openFirstSlot();
		assertTrue(shows("Not enough Gold Ingot."));
		assertFalse(shows("Accept within"));
	}

	@Test
	void directedSlotOpensTheChosenSourceAtItsCost() { // C9
		host.give("minecraft:gold_ingot", 3);
		host.command("tc open");
		assertTrue(shows("Official"));
		// Cycles the directed slot's source from Official to Folk before picking its heart.
		host.click(893, 441);
		assertTrue(shows("Folk"));
		host.click(780, 80);
		assertTrue(shows("for 2 Gold Ingot?"));
		host.click(795, 310);
		host.tick(15);
		// The prompt quoted 2 gold, so 3 - 2 = 1 is left.
		assertEquals(1, TestHosts.count(host.player, gold));
		assertTrue(shows("Accept within"));
		assertTrue(shows("[minecraft:emerald]"), "the folk source icon");
	}

	@Test
	void acceptTurnsTheOfferIntoATask() { // C11
		host.give("minecraft:gold_ingot", 2);
		openFirstSlot();
		// Accept pays the accept cost: the 2 gold covered opening and accepting, leaving 0.
		host.click(70, 452);
		host.tick(15);
		assertEquals(0, TestHosts.count(host.player, gold));
		assertTrue(shows("Accepted") && shows("Time left: 16m 0s") && shows("Detail"));
	}

	@Test
	void abandonAsksFirstThenLocksTheSlot() { // C12
		host.give("minecraft:gold_ingot", 1);
		openFirstSlot();
		// Abandon sits at (140, 452); its confirm puts No at that same spot and Yes at (70, 452),
		// so the clicks go open, No, open, Yes.
		host.click(140, 452);
		assertTrue(shows("Yes") && shows("No"));
		host.click(140, 452);
		assertTrue(shows("Accept within"), "No keeps the offer");
		host.click(140, 452);
		host.click(70, 452);
		host.tick(15);
		assertTrue(shows("Penalty") && shows("Locked for 10m 0s"));
	}

	@Test
	void playerCommissionButtonsStayHiddenWhileOff() { // C15
		host.command("tc open");
		assertFalse(shows("Create") || shows("Manage"));
		// Clicks where a Create button would be; with player commissions off the board stays as it
		// is.
		host.click(830, 495);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
	}
}
