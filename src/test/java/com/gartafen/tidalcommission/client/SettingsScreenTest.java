/*
 * Covers the settings screen that /tc config opens: the client tab writing client_ui.json, the
 * server tabs writing commission_rules.json and player_commissions.json, number checks, and
 * read-only mode without operator permission. Buttons are found by label through TestHosts.click,
 * so each label clicked also asserts that setting's current value; text boxes are edited with
 * retype. No reset runs between tests, so each one opens settings afresh, and the permission test
 * restores level 2 in a finally block. Saved files are reread from the config directory and parsed
 * with Gson for comparison.
 */
package com.gartafen.tidalcommission.client;

import static com.gartafen.tidalcommission.TestHosts.click;
import static com.gartafen.tidalcommission.TestHosts.retype;
import static com.gartafen.tidalcommission.TestHosts.takeMessages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.client.screen.CommissionConfigScreen;
import com.gartafen.tidalcommission.client.screen.TaskConfigManagerScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C31–C34: the settings screen of /tc config, its client tab and its server tabs. */
class SettingsScreenTest {
	private static ExampleHost host;

	@BeforeAll
	static void boot() {
		host = TestHosts.boot();
	}

	private static void openSettings() {
		host.command("tc config");
		host.tick(1);
	}

	private static JsonObject file(String name) throws IOException {
		// Reads config/tidalcommission/<name> and parses it as one JSON object, so the tests
		// compare content, not formatting.
		return JsonParser.parseString(Files.readString(FMLPaths.CONFIGDIR.get().resolve("tidalcommission").resolve(name))).getAsJsonObject();
	}

	@Test
	void configCommandOpensTheSettingsOnTheNextTickWithTheServerData() { // C31, S-I1
		host.minecraft.setScreen(null);
		host.command("tc config");
		// Right after the command no screen is open yet; it appears only after one tick.
		assertNull(host.minecraft.screen);
		host.tick(1);
		assertInstanceOf(CommissionConfigScreen.class, host.minecraft.screen);
		click(host, "Offers");
		// The screen text is the failure message, so a failed check shows what was rendered.
		assertTrue(host.screen().contains("Offer rotation: "), host.screen());
		click(host, "Done");
		assertNull(host.minecraft.screen);
	}

	@Test
	void clientTabAppliesEachButtonAndSavesClientUiJson() throws IOException {
		openSettings();
		// Each label is the button's current text, so the list checks every default and one click
		// moves each setting a step.
		for (String label : List.of("Tracker HUD: Off", "Position: Top right", "Scale: 75%", "Opacity: 60%", "Tracked tasks: 3",
				"Objective lines: 2", "Horizontal margin: 0", "Vertical margin: 0", "Completion toasts: On", "Offer toasts: On")) {
			click(host, label);
		}
		// Position cycles Top right → Top left → Bottom right over the two clicks.
		click(host, "Position: Top left");
		assertTrue(host.screen().contains("Position: Bottom right"));
		assertEquals(JsonParser.parseString("{tracker_enabled: true, hud_anchor: bottom_right, hud_scale_percent: 100, hud_opacity_percent: 80,"
				+ " hud_horizontal_margin: 8, hud_vertical_margin: 8, max_tracked_tasks: 1, expanded_objective_lines: 1,"
				+ " completion_toasts: false, offer_toasts: false}"), file("client_ui.json"));
		assertTrue(ClientUiSettings.trackerEnabled());

		// Reset restores the defaults on screen and rewrites the file with them.
		click(host, "Reset");
		assertTrue(host.screen().contains("Tracker HUD: Off"));
		assertEquals(JsonParser.parseString("{tracker_enabled: false, hud_anchor: top_right, hud_scale_percent: 75, hud_opacity_percent: 60,"
				+ " hud_horizontal_margin: 0, hud_vertical_margin: 0, max_tracked_tasks: 3, expanded_objective_lines: 2,"
				+ " completion_toasts: true, offer_toasts: true}"), file("client_ui.json"));
	}

	@Test
	void serverTabsSaveTheirDraftsToTheRuleFiles() throws IOException { // C33, S-I2
		openSettings();
		click(host, "Offers");
		retype(host, "0.5", "2.5");
		// Clicking the "On" label switches rotation off, so the file saves enabled false.
		click(host, "Offer rotation: On");
		click(host, "Timing");
		retype(host, "0.8", "3");
		click(host, "Player");
		click(host, "Player commissions: Off");
		click(host, "Offers");
		// Back on Offers before saving, the edited box still shows 2.5.
		assertTrue(host.screen().contains(") 2.5\n"), "the draft survives a tab switch");
		click(host, "Save");

		assertTrue(host.screen().contains("Settings saved."));
		JsonObject rules = file("commission_rules.json");
		assertEquals(2.5, rules.getAsJsonObject("offer_rotation").get("auto_reveal_interval_days").getAsDouble());
		assertFalse(rules.getAsJsonObject("offer_rotation").get("enabled").getAsBoolean());
		// The edited box saves under timing.task_duration_days."1" as 3.0.
		assertEquals(3.0, rules.getAsJsonObject("timing").getAsJsonObject("task_duration_days").get("1").getAsDouble());
		assertTrue(file("player_commissions.json").get("enabled").getAsBoolean());
	}

	@Test
	void aBadNumberStopsTheSaveAndWithoutPermissionTheServerTabsAreReadOnly() throws IOException {
		openSettings();
		click(host, "Access");
		// The dot is refused, so typing 1.5 over 5 leaves 15.
		retype(host, "5", "1.5");
		assertTrue(host.screen().contains(") 15\n"), "an integer box refuses the dot");
		// A lone "-" is not a number, so Save refuses and the file keeps its earlier value of 5.
		retype(host, "15", "-");
		click(host, "Save");
		assertTrue(host.screen().contains("Some numbers are invalid."));
		assertEquals(5, file("commission_rules.json").getAsJsonObject("items").getAsJsonObject("dispatch_token").get("use_cooldown_seconds").getAsInt());

		// Permission drops to 0 for this block only; finally restores 2 so later tests on the
		// shared host can still edit.
		host.player.setPermissionLevel(0);
		try {
			openSettings();
			click(host, "Access");
			// Read-only mode leaves the button's label unchanged after the click.
			click(host, "Access: Always available");
			String text = host.screen();
			assertTrue(text.contains("Read only: operator permission needed to edit."), text);
			assertTrue(text.contains("Access: Always available"), text);
			click(host, "Costs");
			click(host, "Open task manager");
			// Without permission the task-manager button leaves the settings screen open.
			assertInstanceOf(CommissionConfigScreen.class, host.minecraft.screen);
		} finally {
			host.player.setPermissionLevel(2);
		}
	}

	@Test
	void costsTabOpensTheTaskManager() {
		openSettings();
		click(host, "Costs");
		// Drains earlier messages so the assertion sees only the message from opening the manager.
		takeMessages(host.player);
		click(host, "Open task manager");
		assertInstanceOf(TaskConfigManagerScreen.class, host.minecraft.screen);
		assertEquals(List.of("Task manager opened."), takeMessages(host.player));
	}
}
