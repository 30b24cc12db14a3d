/*
 * Exercises the player-commission screens reached from the board: the create form, the manage
 * list, and the server's answers to posts and cancellations. The host boots with a
 * player_commissions.json override that enables the feature. All input is raw screen coordinates,
 * typing and key presses, so the coordinates are tied to the current screen layouts. reset cancels
 * any commission an earlier test left open and refills the emeralds, and post fills the whole form
 * in a fixed order. Assertions read screen text, the player's messages and emerald counts.
 */
package com.gartafen.tidalcommission.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.client.screen.PlayerCommissionCreateScreen;
import com.gartafen.tidalcommission.client.screen.PlayerCommissionManageScreen;
import com.gartafen.tidalcommission.client.screen.TidalCommissionScreen;
import example.ExampleHost;
import java.util.Map;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C15 (Create, Manage), C24, C25: posting and managing player commissions, switched on in player_commissions.json. */
class PlayerCommissionScreensTest {
	private static ExampleHost host;
	/**
	 * Looked up once and used to count the player's emeralds after posting and cancelling.
	 */
	private static Item emerald;

	@BeforeAll
	static void boot() {
		// The override map turns player commissions on, which is what makes the board show Create
		// and Manage.
		host = TestHosts.boot(2, Map.of("player_commissions.json", "{\"enabled\":true}"));
		emerald = TestHosts.item("minecraft:emerald");
	}

	/** Five emeralds in slot 0, no open commission, the board open. */
	@BeforeEach
	void reset() {
		host.minecraft.setScreen(null);
		host.command("tc open");
		// Opens Manage. The loop then selects the first entry and cancels it while an "Accepted
		// 0/" line shows, at most five times, using the same clicks as the cancel test below.
		host.click(700, 495);
		for (int i = 0; i < 5 && shows("Accepted 0/"); i++) {
			host.click(150, 200);
			host.click(740, 390);
		}
		// Cleared only after cancelling, because a cancel hands the reward emeralds back; exactly
		// five are then given.
		host.player.getInventory().clearContent();
		host.give("minecraft:emerald", 5);
		// Reopening the board replaces the manage screen; the drain then drops the cancellation
		// messages.
		host.command("tc open");
		TestHosts.takeMessages(host.player);
	}

	private static boolean shows(String text) {
		return host.screen().contains(text);
	}

	/** Fills the create form: a brief, 20 bread wanted, 3 emeralds from slot 0 offered; then Post. */
	private static void post(String brief) {
		host.click(830, 495);
		host.click(200, 150);
		host.type(brief);
		host.click(200, 205);
		host.type("Twenty loaves for the festival.");
		host.click(250, 255);
		host.type("minecraft:bread");
		host.click(500, 255);
		// Each count box gets a backspace before typing; the "Needs: Bread x20" and "Emerald ×3"
		// lines checked later confirm only the typed digits remain.
		host.key("backspace");
		host.type("20");
		host.click(110, 332);
		// "0" is the inventory slot holding the emeralds.
		host.type("0");
		host.click(170, 332);
		host.key("backspace");
		host.type("3");
		host.click(640, 490);
	}

	@Test
	void boardOffersCreateAndManage() { // C15, C4
		host.click(830, 495);
		assertInstanceOf(PlayerCommissionCreateScreen.class, host.minecraft.screen);
		assertTrue(shows("Brief") && shows("Item id") && shows("Rewards (up to 6 slots)"));
		// The back button on the create form returns to the board.
		host.click(800, 490);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		host.click(700, 495);
		assertInstanceOf(PlayerCommissionManageScreen.class, host.minecraft.screen);
		assertTrue(shows("You have no open commissions."));
		// The open-board key closes the manage screen outright instead of going back to the board.
		host.key("key.tidalcommission.open_board");
		assertNull(host.minecraft.screen);
	}

	@Test
	void createSendsTheFormAndTheServerTakesTheReward() { // C24
		post("Bring me bread");
		assertTrue(shows("Commission sent to the server."));
		assertTrue(TestHosts.takeMessages(host.player).contains("Player commission posted."));
		// 5 emeralds minus the 3 offered leaves 2, proving the server took the reward.
		assertEquals(2, TestHosts.count(host.player, emerald));
	}

	@Test
	void serverAnswersAnIncompleteForm() { // C24 rule: the server checks, the screen sends
		// An empty brief still gets sent; the server rejects it and the emeralds stay at 5.
		post("");
		assertTrue(TestHosts.takeMessages(host.player).contains("Enter a brief description."));
		assertEquals(5, TestHosts.count(host.player, emerald));
	}

	@Test
	void manageListsAndCancelsYourCommission() { // C25, S-D2, S-D3
		post("Bring me bread");
		host.minecraft.setScreen(null);
		host.command("tc open");
		host.click(700, 495);
		// The manage entry shows the brief, tier line, acceptance count, needed items, reward and
		// the start of the description.
		for (String text : new String[] {"Bring me bread", "Official, Tier 1", "Accepted 0/1", "Needs: Bread x20", "Emerald ×3", "Twenty loaves"}) {
			assertTrue(shows(text), text);
		}
		host.click(150, 200);
		host.click(740, 390);
		assertTrue(shows("You have no open commissions.") && shows("Commission cancelled; rewards returned."));
		// Cancelling returns the 3 emeralds: 2 + 3 = 5.
		assertEquals(5, TestHosts.count(host.player, emerald));
		host.click(770, 460);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
	}
}
