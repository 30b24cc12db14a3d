/*
 * Walks the in-game task manager and editors through text-based helpers: TestHosts.click finds a
 * label on screen and clicks it, find returns label positions, and retype replaces a field's shown
 * value. Saved tasks are checked by searching the JSON under config/tidalcommission/tasks for a
 * matching brief, sources by reading commission_rules.json, and task lines by reading their own
 * files. Every test shares one host and its config folder, so files saved by one test stay on disk
 * for the rest; each test uses its own brief to tell its task apart.
 */
package com.gartafen.tidalcommission.client;

import static com.gartafen.tidalcommission.TestHosts.click;
import static com.gartafen.tidalcommission.TestHosts.find;
import static com.gartafen.tidalcommission.TestHosts.retype;
import static com.gartafen.tidalcommission.TestHosts.takeMessages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.client.screen.TaskConfigEditorScreen;
import com.gartafen.tidalcommission.client.screen.TaskConfigManagerScreen;
import com.gartafen.tidalcommission.client.screen.TidalCommissionScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C35–C47: the task manager, the task, source and task-line editors, the overview and the types browser. */
class EditorScreensTest {
	private static final String PREFIX = "tidalcommission:";
	private static ExampleHost host;
	private static Path dir;

	@BeforeAll
	static void boot() {
		host = TestHosts.boot();
		dir = FMLPaths.CONFIGDIR.get().resolve("tidalcommission");
	}

	private static void manager(String tab) {
		host.command("tc editor manage");
		click(host, tab);
	}

	/** Whether the manager shows this row text, paging on until it does. */
	private static boolean showsRow(String rowText) {
		// Pages on with Next at most 9 times, so a row further back than that is reported as
		// missing.
		for (int page = 0; page < 9 && find(host, rowText).isEmpty(); page++) {
			click(host, "Next");
		}
		return !find(host, rowText).isEmpty();
	}

	/** Clicks the button beside the manager row that shows rowText. */
	private static void rowButton(String rowText, String button) {
		showsRow(rowText);
		int rowY = find(host, rowText).getFirst()[1];
		// Takes the button label within 20 pixels vertically of the row and clicks the middle of
		// its text, measured with the game font.
		int[] at = find(host, button).stream().filter(p -> Math.abs(p[1] - rowY) <= 20).findFirst().orElseThrow();
		host.click(at[0] + host.minecraft.font.width(button) / 2, at[1] + 4);
	}

	/** A new task in the editor with a brief, an item objective and an item reward, left on the Rewards tab. */
	private static void newTask(String brief) {
		// Fields are found by their placeholder text; the task is left unsaved on the Rewards tab.
		host.command("tc editor");
		click(host, "Short text on the card");
		host.type(brief);
		tab("Objectives");
		click(host, "e.g. minecraft:bread");
		host.type("minecraft:bread");
		tab("Rewards");
		click(host, "e.g. minecraft:emerald");
		host.type("minecraft:emerald");
	}

	/** Clicks an editor tab, drawn after the preview's labels of the same name. */
	private static void tab(String name) {
		// getLast skips the preview's label of the same name, which is drawn earlier.
		int[] at = find(host, name).getLast();
		host.click(at[0] + 4, at[1] + 4);
	}

	/** Picks the row of a registry picker found by a search. */
	private static void pick(String query, String row) {
		// (130, 92) is the picker's search field.
		host.click(130, 92);
		host.type(query);
		click(host, "Search");
		click(host, row);
	}

	/** The saved task file with this brief, or null. */
	private static JsonObject task(String brief) throws IOException {
		try (Stream<Path> files = Files.walk(dir.resolve("tasks"))) {
			// Walks every folder under tasks and returns the first file whose brief matches, so
			// briefs must be unique across tests.
			for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
				JsonObject task = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
				if (task.has("brief_description") && brief.equals(task.get("brief_description").getAsString())) {
					return task;
				}
			}
		}
		return null;
	}

	private static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	private static boolean shows(String text) {
		return host.screen().contains(text);
	}

	@Test
	void managerListsTheTasksAndReopensOnTheLastTab() {
		manager("Tasks");
		assertInstanceOf(TaskConfigManagerScreen.class, host.minecraft.screen);
		assertTrue(showsRow("folk / T1 / folk/folk_t1_bread_relief_01.json"));
		assertTrue(shows("Bread for the dock workers") && shows("item:minecraft:bread x16 -> minecraft:emerald x2~4"));
		click(host, "Sources");
		click(host, "Return");
		assertNull(host.minecraft.screen);
		host.command("tc editor manage");
		assertTrue(shows("Add source"));
	}

	@Test
	void basicTabCreatesATaskThatTheManagerCopiesEditsAndDeletes() throws IOException {
		newTask("Lighthouse oil");
		click(host, "Basic");
		// Picks tier 3, raises the weight from 10 to 25 and cycles the source to Folk with ">".
		click(host, "3");
		retype(host, "10", "25");
		click(host, ">");
		assertTrue(shows("Tier 3") && shows("Folk"));
		click(host, "Save");
		assertTrue(shows("Sent to the server."));
		JsonObject saved = task("Lighthouse oil");
		// Compared as parsed JSON so key order and spacing do not matter.
		assertEquals(json("{tier: 3, stars: 3, weight: 25, source: folk}"), json("{tier: " + saved.get("tier") + ", stars: " + saved.get("stars")
				+ ", weight: " + saved.get("weight") + ", source: " + saved.get("source") + "}"));

		manager("Tasks");
		rowButton("Lighthouse oil", "Copy");
		// A copy opens as a new task, without the "Editing " header; get(1) is the brief field,
		// the second place the brief appears.
		assertFalse(shows("Editing "));
		int[] brief = find(host, "Lighthouse oil").get(1);
		host.click(brief[0], brief[1]);
		host.type(" copy");
		click(host, "Save");
		assertNotNull(task("Lighthouse oil copy"));
		assertNotNull(task("Lighthouse oil"));

		manager("Tasks");
		rowButton("Lighthouse oil", "Edit");
		assertTrue(shows("Editing editor/"));
		click(host, "Return");
		assertNull(host.minecraft.screen);

		manager("Tasks");
		// The first click only arms the delete; the file stays until Confirm delete.
		rowButton("Lighthouse oil copy", "Delete");
		assertNotNull(task("Lighthouse oil copy"));
		rowButton("Lighthouse oil copy", "Confirm delete");
		assertNull(task("Lighthouse oil copy"));
		assertFalse(showsRow("Lighthouse oil copy"));
	}

	@Test
	void objectivesTabUsesTheHeldItemAndThePickers() throws IOException {
		newTask("Grave watch");
		tab("Objectives");
		host.player.getInventory().clearContent();
		click(host, "Use held item");
		assertTrue(shows("Hold an item in your main hand first."));
		host.give("minecraft:bread", 7);
		click(host, "Use held item");
		// Using the held item fills in the bread, its count 7 and the contains-components match
		// mode.
		assertTrue(shows("Contains components") && shows(") 7\n"));
		click(host, "Add");
		click(host, "Delivery: Deliver item (item)");
		host.key("escape");
		assertInstanceOf(TaskConfigEditorScreen.class, host.minecraft.screen, "Escape in the type picker returns to the editor");
		click(host, "Delivery: Deliver item (item)");
		click(host, "Kill entity (kill_entity)");
		click(host, "Choose");
		pick("zomb", "Zombie / zombie");
		click(host, "Logic: All");
		click(host, "Logic: Any");
		// Cycling Logic from All to Any with two objectives shows as at least 2, saved as mode
		// at_least.
		assertTrue(shows("Objective 2/2") && shows("At least, 2 objectives"));
		click(host, "Save");

		JsonObject saved = task("Grave watch");
		assertEquals("minecraft:bread", saved.getAsJsonArray("requirements").get(0).getAsJsonObject().get("target").getAsString());
		JsonObject kill = saved.getAsJsonArray("requirements").get(1).getAsJsonObject();
		assertEquals(json("{type: kill_entity, target: 'minecraft:zombie', count: 1}"), json("{type: " + kill.get("type") + ", target: "
				+ kill.get("target") + ", count: " + kill.get("count") + "}"));
		assertEquals("at_least", saved.getAsJsonObject("objective_logic").get("mode").getAsString());
	}

	@Test
	void editingATaskKeepsItsComponentTemplateWhateverTheFirstSlotHolds() throws IOException {
		Files.createDirectories(dir.resolve("tasks/test"));
		Files.writeString(dir.resolve("tasks/test/royal.json"), "{id: 'tidalcommission:test/royal', source: folk, brief_description: 'Royal loaf',"
				+ " requirements: [{type: item, target: 'minecraft:bread', match_mode: contains_components, components: {'minecraft:custom_name': '\"Royal\"'}}],"
				+ " accept_cost: {primary: {item: 'minecraft:emerald', count: 1}}, rewards: {primary: {item: 'minecraft:emerald', count: [1, 1]}}}");
		host.command("tc reload");
		host.player.getInventory().clearContent();
		host.give("minecraft:bread", 1);
		manager("Tasks");
		rowButton("Royal loaf", "Edit");
		click(host, "Save");
		// With one requirement the saved requirements is a single object, and its components map
		// comes back unchanged instead of being taken from the bread now held.
		assertEquals("{\"minecraft:custom_name\":\"\\\"Royal\\\"\"}", task("Royal loaf").getAsJsonObject("requirements").get("components").toString());
	}

	@Test
	void rewardsTabBuildsChoiceOptionsWithTheTypePicker() throws IOException {
		newTask("Ferry fares");
		// Switches the rewards from fixed to a list of choice options.
		click(host, "Rewards: Fixed");
		click(host, "Optional name");
		host.type("Coins");
		click(host, "Choose");
		pick("emerald", "Emerald / emerald");
		// ">" moves to a second option, whose type is then changed to command.
		click(host, ">");
		click(host, "Type: Item");
		click(host, "Command (command)");
		click(host, "Command, {player} = player name");
		host.type("say {player}");
		click(host, "Save");

		JsonArray options = task("Ferry fares").getAsJsonObject("rewards").getAsJsonArray("options");
		assertEquals(json("{id: option_1, display: Coins, rewards: [{type: item, item: 'minecraft:emerald', count: [1, 1]}]}"), options.get(0));
		// Options are numbered by position; an unnamed option has no display key, and counts
		// default to [1, 1].
		assertEquals(json("{id: option_2, rewards: [{type: command, command: 'say {player}', count: [1, 1]}]}"), options.get(1));
	}

	@Test
	void testButtonPutsTheTaskOnTheBoardAndOpensIt() {
		host.command("tc admin reset @s");
		manager("Tasks");
		takeMessages(host.localPlayer);
		rowButton("Zombie watch", "Test");
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		assertTrue(takeMessages(host.localPlayer).contains("Test task loaded: Zombie watch"));
		assertTrue(shows("Zombie watch") && shows("Accepted"));
	}

	@Test
	void conditionsTabSavesRepeatUnlockAndOnlyValidPrerequisites() throws IOException {
		newTask("Night patrol");
		click(host, "Conditions");
		click(host, "Repeat: Unlimited");
		// The cooldown field goes from 0 to 600; the saved repeat block is mode once with cooldown
		// 600 and no completion limit.
		retype(host, "0", "600");
		click(host, "Unlock: Random");
		click(host, "Prerequisites (0)");
		click(host, "Search tasks");
		host.type("zombie");
		click(host, "Search");
		click(host, "Add");
		assertTrue(shows("Remove"));
		click(host, "Return");
		click(host, "Save");
		JsonObject saved = task("Night patrol");
		assertEquals(json("{mode: once, cooldown_seconds: 600, max_completions: 0}"), saved.get("repeat"));
		assertEquals(PREFIX + "folk/folk_t1_zombie_watch_09", saved.getAsJsonArray("prerequisites").get(0).getAsString());
		// Unlock was switched away from Random and saves as immediate.
		assertEquals("immediate", saved.get("unlock_mode").getAsString());

		// Anchor chain comes before final assembly: taking final assembly as its prerequisite would close a cycle.
		manager("Tasks");
		rowButton("Anchor chain", "Edit");
		click(host, "Conditions");
		click(host, "Prerequisites (1)");
		click(host, "Search tasks");
		host.type("final");
		click(host, "Search");
		click(host, "Add");
		// The cyclic prerequisite is refused: no Remove button appears and the count stays at 1.
		assertFalse(shows("Remove"));
		click(host, "Return");
		assertTrue(shows("Prerequisites (1)"));
	}

	@Test
	void saveChecksTheFormInOrderAndJumpsToTheTabAtFault() throws IOException {
		host.command("tc editor");
		click(host, "Conditions");
		// Save jumps to the tab holding the first problem; each fix moves the error on, brief,
		// then objective target, then reward target, and nothing is written until all pass.
		click(host, "Save");
		assertTrue(shows("Enter a brief.") && shows("Short text on the card"));
		click(host, "Short text on the card");
		host.type("Harbor census");
		click(host, "Save");
		assertTrue(shows("Objective 1 has no target.") && shows("Logic: All"));
		click(host, "e.g. minecraft:bread");
		host.type("minecraft:bread");
		click(host, "Save");
		assertTrue(shows("Reward 1 has no target.") && shows("Rewards: Fixed"));
		assertNull(task("Harbor census"));
		click(host, "e.g. minecraft:emerald");
		host.type("minecraft:emerald");
		takeMessages(host.player);
		click(host, "Save");
		assertTrue(shows("Sent to the server."));
		// Tasks made in the editor are saved under the editor/ folder.
		assertTrue(takeMessages(host.player).getFirst().startsWith("Task saved: editor/"));
		assertNotNull(task("Harbor census"));
	}

	@Test
	void saveDropsATagHashRaisesMaxToMinAndFallsBackToTheBrief() throws IOException {
		host.command("tc editor");
		click(host, "Short text on the card");
		host.type("Timber run");
		tab("Objectives");
		click(host, "Delivery: Deliver item (item)");
		click(host, "Deliver item tag (tag)");
		click(host, "e.g. minecraft:bread");
		host.type("#minecraft:logs");
		tab("Rewards");
		click(host, "e.g. minecraft:emerald");
		host.type("minecraft:emerald");
		retype(host, "1", "8");
		click(host, "Save");
		JsonObject saved = task("Timber run");
		// The "#" typed before the tag is dropped on save.
		assertEquals("minecraft:logs", saved.getAsJsonObject("requirements").get("target").getAsString());
		// Raising the minimum count to 8 also raises the maximum, giving [8, 8].
		assertEquals("[8,8]", saved.getAsJsonObject("rewards").getAsJsonObject("primary").get("count").toString());
		// With no full description entered, the brief is saved in its place.
		assertEquals("Timber run", saved.get("full_description").getAsString());
	}

	@Test
	void sourceEditorAddsAndEditsASource() throws IOException {
		manager("Sources");
		click(host, "Add source");
		click(host, "e.g. harbor");
		host.type("Harbor Guild");
		click(host, "Name shown on cards");
		host.type("Harbor Guild");
		retype(host, "10", "25");
		// The colour field starts at #D4A06E and is changed to #3366FF.
		retype(host, "#D4A06E", "#3366FF");
		click(host, "Choose");
		pick("emerald", "Emerald / emerald");
		takeMessages(host.player);
		click(host, "Save");
		// The source id comes from the name: "Harbor Guild" becomes harborguild.
		assertEquals(List.of("Source saved: harborguild"), takeMessages(host.player));
		assertTrue(shows("harborguild  /  #3366FF"));
		assertEquals(json("{id: harborguild, displayName: 'Harbor Guild', translationKey: '', weight: 25, enabled: true, color: '#3366FF',"
				+ " icon: 'minecraft:emerald'}"), source("harborguild"));

		rowButton("Harbor Guild", "Edit source");
		// Toggles Enabled off, which the saved rules then show as false.
		click(host, "Enabled");
		click(host, "Save");
		assertFalse(source("harborguild").get("enabled").getAsBoolean());
	}

	private static JsonObject source(String id) throws IOException {
		// Scans the sources array of the rules file; null when no source has this id.
		for (var source : json(Files.readString(dir.resolve("commission_rules.json"))).getAsJsonArray("sources")) {
			if (id.equals(source.getAsJsonObject().get("id").getAsString())) {
				return source.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	void deleteSourceTakesTwoClicksAndRefusesASourceInUse() throws IOException {
		manager("Sources");
		click(host, "Add source");
		click(host, "e.g. harbor");
		host.type("spare");
		click(host, "Name shown on cards");
		host.type("Spare");
		click(host, "Save");
		rowButton("Spare", "Delete source");
		assertNotNull(source("spare"));
		rowButton("Spare", "Confirm delete");
		assertNull(source("spare"));
		assertFalse(shows("Spare"));

		takeMessages(host.player);
		// Folk is still used by tasks, so the confirmed delete is refused and the source stays.
		rowButton("Folk", "Delete source");
		rowButton("Folk", "Confirm delete");
		assertTrue(takeMessages(host.player).getFirst().startsWith("Source folk is still used by "));
		assertNotNull(source("folk"));
	}

	@Test
	void taskLineEditorSavesMembersAndComesBackFromATaskEdit() throws IOException {
		manager("Task lines");
		click(host, "Add task line");
		click(host, "e.g. harbor");
		host.type("harbor_run");
		click(host, "Title shown to players");
		host.type("Harbor Run");
		click(host, "Search tasks");
		host.type("bread");
		click(host, "Search");
		click(host, "Add");
		// Edit opens the member task in the task editor; Return comes back to the task-line editor
		// with the member kept.
		click(host, "Edit");
		assertInstanceOf(TaskConfigEditorScreen.class, host.minecraft.screen);
		click(host, "Return");
		assertTrue(shows("Tasks (1)") && shows("harbor_run") && shows("Remove"));
		click(host, "Save");
		assertTrue(shows("Harbor Run") && shows(PREFIX + "harbor_run, 1 tasks"));
		// Task lines made in the editor are saved as task_lines/editor/<namespace>_<id>.json.
		JsonObject line = json(Files.readString(dir.resolve("task_lines/editor/tidalcommission_harbor_run.json")));
		assertEquals("[\"" + PREFIX + "folk/folk_t1_bread_relief_01\"]", line.get("tasks").toString());
	}

	@Test
	void deleteTaskLineTakesTwoClicks() {
		manager("Task lines");
		rowButton("Shipyard Launch", "Delete");
		// The first click only arms the delete; the file stays until Confirm delete.
		assertTrue(Files.exists(dir.resolve("task_lines/default/shipyard_launch.json")));
		rowButton("Shipyard Launch", "Confirm delete");
		assertFalse(Files.exists(dir.resolve("task_lines/default/shipyard_launch.json")));
		assertFalse(shows("Shipyard Launch"));
	}

	@Test
	void overviewRecentresOnAClickedNodeAndEditsIt() {
		manager("Tasks");
		click(host, "Task line");
		click(host, "Search tasks");
		host.type("canvas");
		click(host, "Search");
		click(host, "Canvas for the sails");
		// Long titles are cut with "..." to fit their node; clicking a node centres the overview
		// on it and shows its id, source and tier.
		assertTrue(shows("Mechanisms for th...") && shows("Anchor chain"));
		click(host, "Anchor chain");
		assertTrue(shows("Final assembly") && shows("tidalcommission:shipyard/shipyard_t3_anchor_chain_02 | shipyard | tier 3"));
		click(host, "Edit selected");
		assertTrue(shows("Editing shipyard/shipyard_t3_anchor_chain_02.json"));
		click(host, "Return");
		assertNull(host.minecraft.screen);
	}

	@Test
	void typesTabListsObjectiveAndRewardTypes() {
		manager("Types");
		// Built-in objective types list category, target kind and whether they use a count or
		// components.
		assertTrue(shows("kill_entity") && shows("Category: Combat, target: Entity, count: Yes, components: No") && shows("Built-in"));
		click(host, "Reward types");
		assertTrue(shows("command") && shows("Target: Text"));
	}
}
