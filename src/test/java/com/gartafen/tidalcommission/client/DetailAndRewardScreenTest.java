/*
 * Checks the task detail screen and the reward choice screen, starting every test from the same
 * state: board reset, empty inventory, the clocktower tier 3 task placed in slot 1 by testTask,
 * and its card clicked so the detail is open. The task asks for one clock and offers three reward
 * options, of which two are paid. submit() clicks the detail's Submit, then Yes in the confirm,
 * and ticks once so the server's answer arrives.
 */
package com.gartafen.tidalcommission.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.client.screen.RewardChoiceScreen;
import com.gartafen.tidalcommission.client.screen.TidalCommissionDetailScreen;
import com.gartafen.tidalcommission.client.screen.TidalCommissionScreen;
import example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C13, C14, C16–C20: the task detail and the reward choice, on a clock task that pays 2 of 3 options. */
class DetailAndRewardScreenTest {
	private static ExampleHost host;

	@BeforeAll
	static void boot() {
		host = TestHosts.boot();
	}

	/** A fresh board with the clock task in progress in slot 1, its detail open. */
	@BeforeEach
	void openDetail() {
		host.minecraft.setScreen(null);
		host.command("tc admin reset @s");
		host.player.getInventory().clearContent();
		TestHosts.testTask(host, "official/official_t3_clocktower_replacement_01.json");
		// Two ticks let the test task reach the client before its card is clicked.
		host.tick(2);
		host.click(70, 452);
	}

	private static boolean shows(String text) {
		return host.screen().contains(text);
	}

	private static int count(String item) {
		return TestHosts.count(host.player, TestHosts.item(item));
	}

	private static void submit() {
		host.click(335, 457);
		host.click(420, 300);
		host.tick(1);
	}

	@Test
	void detailShowsTheTaskAndChecksTheInventory() { // C13, C16
		assertInstanceOf(TidalCommissionDetailScreen.class, host.minecraft.screen);
		for (String text : new String[] {"Source: Official", "Status: In progress", "The harbor clocktower has stopped.", "✘ Clock x1",
				"Choose 2 of 3 options", "Gold Ingot x3", "Time left: 48m 0s", "Gather what is needed, then submit."}) {
			assertTrue(shows(text), text);
		}
		host.give("minecraft:clock", 1);
		// The objective mark follows the live inventory, with no need to reopen the screen.
		assertTrue(shows("✔ Clock x1"));
		host.key("escape");
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
	}

	@Test
	void scrollingALongDescriptionBringsItsLastLinesIntoTheBox() throws IOException { // C13
		// 300 words, w1 to w300, far more than the description box shows at once.
		String words = IntStream.rangeClosed(1, 300).mapToObj(i -> "w" + i).collect(Collectors.joining(" "));
		Path tasks = Files.createDirectories(FMLPaths.CONFIGDIR.get().resolve("tidalcommission/tasks/test"));
		// Written with unquoted keys and single quotes, a form the task loader accepts.
		Files.writeString(tasks.resolve("long.json"), "{id: 'tidalcommission:test/long', source: folk, brief_description: 'Long read', full_description: '"
				+ words + "', requirements: [{type: item, target: 'minecraft:bread', count: 1}], accept_cost: {primary: {item: 'minecraft:emerald', count: 1}}, rewards: {primary: {item: 'minecraft:emerald', count: [1, 1]}}}");
		host.command("tc reload");
		host.command("tc admin reset @s");
		TestHosts.testTask(host, "test/long.json");
		host.tick(2);
		host.click(70, 452);
		assertTrue(shows(" w1 w2 ") && !shows("w300"), host.screen());
		// The scroll point is 40 pixels right of and below the Description heading, inside the
		// text box.
		int[] body = TestHosts.find(host, "Description").getFirst();
		for (int i = 0; i < 60; i++) {
			// Sixty steps downward reach the end, so w300 shows while the first words and the
			// heading have scrolled out.
			host.scroll(body[0] + 40, body[1] + 40, -1);
		}
		assertTrue(shows("w300") && !shows(" w1 w2 ") && !shows("Description"), host.screen());
	}

	@Test
	void submitAsksFirstAndTakesTheItemsOnlyWhenAllAreThere() { // C17, C5
		host.click(335, 457);
		assertTrue(shows("Submit this commission?"));
		// No sits at (530, 300); submit() uses Yes at (420, 300).
		host.click(530, 300);
		assertFalse(shows("Submit this commission?"), "No closes the confirm");
		submit();
		assertInstanceOf(TidalCommissionDetailScreen.class, host.minecraft.screen);
		assertTrue(shows("You do not have everything yet."));
		host.give("minecraft:clock", 1);
		submit();
		assertInstanceOf(RewardChoiceScreen.class, host.minecraft.screen);
		// The clock is taken only on the accepted submit, not the refused one.
		assertEquals(0, count("minecraft:clock"));
	}

	@Test
	void abandonFromTheDetailLocksTheSlot() { // C18
		host.click(420, 457);
		assertTrue(shows("Abandon this commission?"));
		// Yes at (420, 300) confirms the abandon, as it does for submit.
		host.click(420, 300);
		host.tick(15);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		assertTrue(shows("Penalty") && shows("Slot locked by penalty: 10m 0s"));
	}

	@Test
	void trackButtonTogglesTheHudAndSavesIt() throws IOException { // C19
		// Tracking starts on, so the first click turns it off and the second turns it back on and
		// writes tracker_enabled to client_ui.json.
		host.click(520, 457);
		assertTrue(shows("No longer tracking this commission.") && shows("Track"));
		host.click(520, 457);
		assertTrue(shows("Now tracking this commission.") && shows("Untrack"));
		assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("tidalcommission/client_ui.json")).contains("\"tracker_enabled\": true"));
		host.click(610, 457);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
	}

	@Test
	void rewardChoiceClaimsExactlyTheChosenCount() { // C14, C20
		host.give("minecraft:clock", 1);
		submit();
		host.key("escape");
		assertTrue(shows("Reward ready to choose") && shows("Choose reward"));
		host.click(70, 452);
		assertInstanceOf(RewardChoiceScreen.class, host.minecraft.screen);
		// The three options sit at x 200, 450 and 700; Claim at (450, 476) does nothing until
		// exactly two are picked.
		host.click(200, 200);
		assertTrue(shows("Claim (1/2)"));
		host.click(450, 476);
		assertInstanceOf(RewardChoiceScreen.class, host.minecraft.screen, "one of two chosen: Claim does nothing");
		host.click(450, 200);
		host.click(700, 200);
		assertTrue(shows("Claim (2/2)"), "a third choice is refused");
		host.click(450, 476);
		host.tick(15);
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		assertTrue(shows("Cooldown"));
		// At least, since the chosen options pay no less than these amounts; the refused third
		// option gives no ender pearls.
		assertTrue(count("minecraft:diamond") >= 2 && count("minecraft:gold_ingot") >= 8);
		assertEquals(0, count("minecraft:ender_pearl"));
	}
}
