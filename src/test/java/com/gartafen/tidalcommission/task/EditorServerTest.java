/*
 * Tests that send the task editor's network payloads to the server as its screens would, then
 * check the replies: chat messages, the screen opened, files under the config folder (tasks,
 * backups, commission_rules.json, task_lines), the task repository and the player's board read
 * back from stored NBT. Each test first grants permission level 2, resets the player with an admin
 * command and drains the server and local players' messages. `send` flushes after every payload so
 * replies land before assertions run. The builders at the end make tags shaped like the editor
 * screens' output, and the refusal tests change a single field in one of them to reach one
 * validation message.
 */
package com.gartafen.tidalcommission.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.network.CopyConfigTaskPayload;
import com.gartafen.tidalcommission.network.DeleteConfigTaskPayload;
import com.gartafen.tidalcommission.network.DeleteSourceConfigPayload;
import com.gartafen.tidalcommission.network.DeleteTaskLinePayload;
import com.gartafen.tidalcommission.network.EditConfigTaskPayload;
import com.gartafen.tidalcommission.network.SaveConfigTaskPayload;
import com.gartafen.tidalcommission.network.SaveSourceConfigPayload;
import com.gartafen.tidalcommission.network.SaveTaskLinePayload;
import com.gartafen.tidalcommission.network.TestConfigTaskPayload;
import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.gartafen.tidalcommission.task.runtime.TaskBoardNbt;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S-H1..S-H11: the task manager and editor as their screens drive the server. */
class EditorServerTest {
	/**
	 * A shipped task file, relative to the tasks folder, whose id is
	 * tidalcommission:folk/folk_t1_bread_relief_01; it is the target for edit, copy and test runs.
	 */
	private static final String BREAD = "folk/folk_t1_bread_relief_01.json";
	private static ExampleHost host;

	@BeforeAll
	static void boot() {
		host = TestHosts.boot();
	}

	@BeforeEach
	void fresh() {
		// Level 2 lets editor payloads through; the permission test lowers it to 0.
		host.player.setPermissionLevel(2);
		// Resets the player so board slots start face down, which the test-run and permission
		// tests rely on.
		host.command("tc admin reset @s");
		TestHosts.takeMessages(host.player);
		TestHosts.takeMessages(host.localPlayer);
	}

	@Test
	void editorCommandOpensAnEmptyEditor() {
		host.command("tc editor");
		assertEquals(List.of("Task editor opened."), TestHosts.takeMessages(host.player));
		assertTrue(host.screen().startsWith("Screen TaskConfigEditorScreen"));
		assertFalse(host.screen().contains("Editing"));
	}

	@Test
	void managerListsTaskFilesLinesAndSources() {
		host.command("tc editor manage");
		assertEquals(List.of("Task manager opened."), TestHosts.takeMessages(host.player));
		String tasks = host.screen();
		assertTrue(tasks.startsWith("Screen TaskConfigManagerScreen"));
		assertTrue(tasks.contains("folk / T1 / " + BREAD) && tasks.contains("item:minecraft:bread x16 -> minecraft:emerald x2~4"), tasks);
		// Clicking here switches the listing; the assertions after each click show the task-line
		// view and then the source view.
		host.click(240, 82);
		assertTrue(host.screen().contains("tidalcommission:shipyard_launch, 4 tasks"));
		host.click(390, 82);
		assertTrue(host.screen().contains("Enabled, weight 20, 6 tasks"));
	}

	@Test
	void editLoadsTheFileIntoTheEditor() {
		send(new EditConfigTaskPayload(BREAD));
		String screen = host.screen();
		assertTrue(screen.contains("Editing " + BREAD) && screen.contains("Bread for the dock workers"), screen);
	}

	@Test
	void copyOpensTheTaskWithoutItsFile() {
		send(new CopyConfigTaskPayload(BREAD));
		assertEquals(List.of("Task copied into the editor."), TestHosts.takeMessages(host.player));
		String screen = host.screen();
		assertTrue(screen.contains("Bread for the dock workers") && !screen.contains("Editing"), screen);
	}

	@Test
	void simpleFormSavesANewEditorFile() throws IOException {
		send(new SaveConfigTaskPayload(simple("Cod for the harbor")));
		String saved = savedPath();
		// New saves go to the editor folder as "editor_" plus 13 lowercase letters or digits.
		assertTrue(saved.matches("editor/editor_[a-z0-9]{13}\\.json"), saved);
		JsonObject json = read(tasks().resolve(saved));
		// "editor/" is 7 characters and "editor_" plus 13 is 20, so characters 7 to 27 are the
		// file name without ".json", which must equal the id's path.
		assertEquals("tidalcommission:" + saved.substring(7, 27), json.get("id").getAsString());
		assertEquals("minecraft:cod", json.getAsJsonObject("requirements").get("target").getAsString());
		assertEquals(3, json.getAsJsonObject("accept_cost").getAsJsonObject("primary").get("count").getAsInt());
		// The form sends min 5 and max 2, and the saved count comes out as [5,5].
		assertEquals("[5,5]", json.getAsJsonObject("rewards").getAsJsonObject("primary").get("count").toString());
		// The save also makes the task available by id without a reload.
		assertEquals("Cod for the harbor", TaskDefinitionRepository.byId(json.get("id").getAsString()).briefDescription());
	}

	@Test
	void advancedFormSavesObjectivesOptionsRepeatAndPrerequisites() throws IOException {
		// One prerequisite makes the builder choose the immediate unlock mode.
		CompoundTag data = advanced("Harbor sweep", "tidalcommission:folk/folk_t1_bread_relief_01");
		send(new SaveConfigTaskPayload(data));
		JsonObject json = read(tasks().resolve(savedPath()));
		assertEquals(2, json.getAsJsonArray("requirements").size());
		assertEquals("check_only", json.getAsJsonArray("requirements").get(0).getAsJsonObject().get("delivery_mode").getAsString());
		// The tag asks for 0 objectives, and the saved logic requires 1.
		assertEquals("{\"mode\":\"at_least\",\"required\":1}", json.get("objective_logic").toString());
		JsonObject rewards = json.getAsJsonObject("rewards");
		assertEquals(1, rewards.getAsJsonArray("extras").size());
		assertEquals(1, rewards.get("choose").getAsInt());
		// The repeat mode, cooldown and completion cap all come from the tag's repeat fields.
		assertEquals("{\"mode\":\"cooldown\",\"cooldown_seconds\":600,\"max_completions\":2}", json.get("repeat").toString());
		assertEquals("[\"tidalcommission:folk/folk_t1_bread_relief_01\"]", json.get("prerequisites").toString());
		assertEquals("immediate", json.get("unlock_mode").getAsString());
		// The accept cost is always the configured tier cost.
		assertEquals("{\"primary\":{\"item\":\"minecraft:gold_ingot\",\"count\":3}}", json.get("accept_cost").toString());
	}

	@Test
	void deleteBacksUpRemovesAndResendsTheList() throws IOException {
		send(new SaveConfigTaskPayload(simple("To be deleted")));
		String saved = savedPath();
		// Deleting must back the file up first, remove it and reopen the manager with a fresh
		// list.
		send(new DeleteConfigTaskPayload(saved));
		assertEquals(List.of("Task deleted: " + saved), TestHosts.takeMessages(host.player));
		assertFalse(Files.exists(tasks().resolve(saved)));
		try (Stream<Path> backups = Files.list(root().resolve("backups/tasks/editor"))) {
			// Backups sit under a matching editor folder and start with the file name plus a dot;
			// the "editor/" prefix is cut away first.
			assertTrue(backups.anyMatch(path -> path.getFileName().toString().startsWith(saved.substring(7) + ".")));
		}
		assertTrue(host.screen().startsWith("Screen TaskConfigManagerScreen"));
		// A second delete finds no file and is refused.
		send(new DeleteConfigTaskPayload(saved));
		assertEquals(List.of("Task not deleted: not found"), TestHosts.takeMessages(host.player));
	}

	@Test
	void testRunStartsTheTaskOnTheOwnBoard() {
		send(new TestConfigTaskPayload(BREAD));
		// The test-run reply goes to the local player, not the server player.
		assertEquals("Test task loaded: Bread for the dock workers", TestHosts.takeMessages(host.localPlayer).getFirst());
		PlayerTaskBoard board = board();
		assertEquals(TaskSlotState.IN_PROGRESS, board.slot(0).state());
		assertEquals("tidalcommission:folk/folk_t1_bread_relief_01", board.slot(0).definition().id());
		// A test run also sets the portable-access flag.
		assertTrue(host.player.getPersistentData().getBoolean("tidalcommission.portable_access_unlocked"));
		assertTrue(host.screen().startsWith("Screen TidalCommissionScreen"));
	}

	@Test
	void sourceIsCreatedThenEditedInTheRulesFile() throws IOException {
		send(new SaveSourceConfigPayload(source(true, "", "Harbor", "Harbor Office", 15)));
		assertEquals(List.of("Source saved: harbor"), TestHosts.takeMessages(host.player));
		// This edits the existing folk source: the rules file still lists it as "folk" with the
		// new display name, and weight 10001 is stored as 10000.
		send(new SaveSourceConfigPayload(source(false, "folk", "renamed", "Village", 10001)));
		String rules = Files.readString(root().resolve("commission_rules.json"));
		// Matches the rules file's exact pretty-printed layout, so the id "Harbor" is stored
		// lowercased with an empty translation key.
		assertTrue(rules.contains("\"id\": \"harbor\",\n      \"displayName\": \"Harbor Office\",\n      \"translationKey\": \"\",\n      \"weight\": 15"), rules);
		assertTrue(rules.contains("\"id\": \"folk\",\n      \"displayName\": \"Village\",\n      \"translationKey\": \"\",\n      \"weight\": 10000"), rules);
		assertTrue(host.screen().startsWith("Screen TaskConfigManagerScreen"));
	}

	@Test
	void sourceDeleteRemovesAnUnusedSourceOnly() throws IOException {
		send(new SaveSourceConfigPayload(source(true, "", "dock", "Dock", 5)));
		send(new DeleteSourceConfigPayload("dock"));
		// "dock" is unused and deleted; "gray" is still used by six tasks and is kept.
		send(new DeleteSourceConfigPayload("gray"));
		assertEquals(List.of("Source saved: dock", "Source deleted: dock", "Source gray is still used by 6 tasks."),
				TestHosts.takeMessages(host.player));
		String rules = Files.readString(root().resolve("commission_rules.json"));
		assertFalse(rules.contains("\"dock\""));
		assertTrue(rules.contains("\"gray\""));
	}

	@Test
	void taskLineIsSavedUnderEditorThenDeleted() throws IOException {
		// The id "Harbor_Line" becomes tidalcommission:harbor_line in a file named after the whole
		// id; the reply names the title that `line` sets.
		send(new SaveTaskLinePayload(line(true, "", "Harbor_Line", "tidalcommission:folk/folk_t1_bread_relief_01")));
		assertEquals(List.of("Task line saved: Harbor"), TestHosts.takeMessages(host.player));
		Path file = root().resolve("task_lines/editor/tidalcommission_harbor_line.json");
		assertEquals("tidalcommission:harbor_line", read(file).get("id").getAsString());
		assertTrue(host.screen().startsWith("Screen TaskConfigManagerScreen"));
		send(new DeleteTaskLinePayload("editor/tidalcommission_harbor_line.json"));
		assertEquals(List.of("Task line deleted: editor/tidalcommission_harbor_line.json"), TestHosts.takeMessages(host.player));
		assertFalse(Files.exists(file));
	}

	@Test
	void saveRefusesBadTasksAndWritesNothing() throws IOException {
		CompoundTag noTarget = simple("No target");
		noTarget.putString("requirementItem", "minecraft:no_such_item");
		CompoundTag noReward = simple("No reward");
		noReward.putString("rewardItem", "minecraft:no_such_item");
		CompoundTag unknownType = advanced("Unknown type");
		// 10 is the NBT tag type for compounds, so this reads the objective list and renames the
		// first objective's type.
		unknownType.getList("requirements", 10).getCompound(0).putString("type", "fishing");
		CompoundTag noRewards = advanced("No rewards");
		noRewards.put("baseRewards", new ListTag());
		noRewards.put("rewardOptions", new ListTag());
		long before = taskFileCount();
		// Replies come in list order; blank and whitespace-only briefs both fail the id-or-brief
		// check.
		for (CompoundTag data : List.of(simple(""), advanced(" "), noTarget, noReward, unknownType, noRewards)) {
			send(new SaveConfigTaskPayload(data));
		}
		List<String> messages = TestHosts.takeMessages(host.player);
		assertEquals("Task not saved: invalid id or brief", messages.get(0));
		assertEquals("Task not saved: invalid id or brief", messages.get(1));
		assertTrue(messages.get(2).startsWith("Task not saved: ") && messages.get(2).contains("no_such_item"), messages.get(2));
		assertEquals("Task not saved: missing reward minecraft:no_such_item", messages.get(3));
		assertEquals("Task not saved: unknown objective type fishing", messages.get(4));
		assertEquals("Task not saved: at least one reward or reward option is required", messages.get(5));
		// The file count is unchanged, so no refused save wrote a file.
		assertEquals(before, taskFileCount());
	}

	@Test
	void saveRefusesPrerequisiteSelfCycleAndMissing() throws IOException {
		String anchor = "tidalcommission:shipyard/shipyard_t3_anchor_chain_02";
		String finalAssembly = "tidalcommission:shipyard/shipyard_t3_final_assembly_01";
		// "self" lists its own id as a prerequisite. "cycle" edits the anchor file to require
		// final assembly, and the expected reply shows that this closes a loop back to the anchor.
		CompoundTag self = advanced("Self", anchor);
		self.putString("id", anchor);
		CompoundTag cycle = advanced("Cycle", finalAssembly);
		cycle.putString("id", anchor);
		cycle.putString("editFile", "shipyard/shipyard_t3_anchor_chain_02.json");
		// The file text is kept to prove the refused in-place edit left it untouched.
		String before = Files.readString(tasks().resolve("shipyard/shipyard_t3_anchor_chain_02.json"));
		long files = taskFileCount();
		for (CompoundTag data : List.of(self, cycle, advanced("Missing", "tidalcommission:nowhere"))) {
			send(new SaveConfigTaskPayload(data));
		}
		assertEquals(List.of("A task cannot require itself: " + anchor, "Prerequisites form a cycle at " + anchor,
				"Missing prerequisite: tidalcommission:nowhere"), TestHosts.takeMessages(host.player));
		assertEquals(before, Files.readString(tasks().resolve("shipyard/shipyard_t3_anchor_chain_02.json")));
		assertEquals(files, taskFileCount());
	}

	@Test
	void editingInPlaceKeepsStageRulesAndBacksUpTheOldFile() throws IOException {
		Path file = tasks().resolve("custom/staged.json");
		Files.createDirectories(file.getParent());
		JsonObject json = read(tasks().resolve(BREAD));
		json.addProperty("id", "tidalcommission:custom/staged");
		// stage_rules is not among the editor's form fields; the test checks that an in-place save
		// keeps it.
		json.add("stage_rules", JsonParser.parseString("{\"requires_all\":[\"harbor_pass\"]}"));
		Files.writeString(file, json.toString());
		// Reloads so the repository knows the custom task before it is edited.
		host.command("tc reload");
		CompoundTag data = advanced("Staged again");
		data.putString("editFile", "custom/staged.json");
		data.putString("id", "tidalcommission:custom/staged");
		send(new SaveConfigTaskPayload(data));
		assertEquals("Task saved: custom/staged.json", TestHosts.takeMessages(host.player).getLast());
		JsonObject saved = read(file);
		assertEquals("Staged again", saved.get("brief_description").getAsString());
		assertEquals("{\"requires_all\":[\"harbor_pass\"]}", saved.get("stage_rules").toString());
		try (Stream<Path> backups = Files.list(root().resolve("backups/tasks/custom"))) {
			// Exactly one backup: the old file name, a run of digits, "_editor_", 13 characters
			// and ".bak".
			assertEquals(1, backups.filter(path -> path.getFileName().toString().matches("staged\\.json\\.\\d+_editor_[a-z0-9]{13}\\.bak")).count());
		}
	}

	@Test
	void editCopyAndTestFailOnBadFilesAndFullBoards() throws IOException {
		Path broken = tasks().resolve("custom/broken.json");
		Files.createDirectories(broken.getParent());
		Files.writeString(broken, "{\"id\":\"tidalcommission:custom/broken\"}");
		// A path that leaves the tasks folder is answered like a missing file.
		send(new EditConfigTaskPayload("../commission_rules.json"));
		send(new CopyConfigTaskPayload("custom/absent.json"));
		send(new EditConfigTaskPayload("custom/broken.json"));
		send(new TestConfigTaskPayload("custom/broken.json"));
		assertEquals(List.of("Could not open the task: not found", "Could not open the task: not found",
				"Could not open the task: invalid task", "Could not open the task: invalid task"), TestHosts.takeMessages(host.player));
		// Fills every board slot with a test run, so one more has no face-down slot and only the
		// screen reports it.
		for (int run = 0; run < PlayerTaskBoard.SLOT_COUNT; run++) {
			send(new TestConfigTaskPayload(BREAD));
		}
		assertTrue(board().slots().stream().allMatch(slot -> slot.state() == TaskSlotState.IN_PROGRESS));
		send(new TestConfigTaskPayload(BREAD));
		assertTrue(host.screen().contains("No face-down slot free for the test task."), host.screen());
	}

	@Test
	void taskLineSaveRefusesBadLinesAndDeleteAMissingFile() {
		String bread = "tidalcommission:folk/folk_t1_bread_relief_01";
		// An empty id also gives an empty title in `line`, which fails the completeness check.
		send(new SaveTaskLinePayload(line(true, "", "", bread)));
		send(new SaveTaskLinePayload(line(true, "", "broken_line", "tidalcommission:nowhere")));
		send(new SaveTaskLinePayload(line(true, "", "shipyard_launch", bread)));
		// Editing a file outside the task-line folder is refused as an invalid file.
		send(new SaveTaskLinePayload(line(false, "../outside.json", "other_line", bread)));
		send(new DeleteTaskLinePayload("editor/absent.json"));
		assertEquals(List.of("Task line needs an id, a title, an icon and at least one task.",
				"Task line not saved, unknown task: tidalcommission:nowhere",
				"Task line id already used: tidalcommission:shipyard_launch",
				"Task line not saved: invalid file",
				"Task line not deleted: not found"), TestHosts.takeMessages(host.player));
		// The line with an unknown task must not have been written.
		assertFalse(Files.exists(root().resolve("task_lines/editor/tidalcommission_broken_line.json")));
	}

	@Test
	void sourceSaveAndDeleteRefuseBadInput() {
		send(new SaveSourceConfigPayload(source(true, "", "official", "Again", 1)));
		CompoundTag badColor = source(true, "", "teal", "Teal", 1);
		badColor.putString("color", "teal");
		send(new SaveSourceConfigPayload(badColor));
		// Editing a source that does not exist is refused for save and delete alike.
		send(new SaveSourceConfigPayload(source(false, "nowhere", "x", "X", 1)));
		send(new DeleteSourceConfigPayload("nowhere"));
		assertEquals(List.of("Source not saved: duplicate source id official", "Source not saved: color must use #RRGGBB",
				"Source not saved: source not found nowhere", "Source not deleted: source not found nowhere"),
				TestHosts.takeMessages(host.player));
	}

	@Test
	void everyEditorPayloadIsRefusedWithoutPermission() throws IOException {
		host.player.setPermissionLevel(0);
		String rules = Files.readString(root().resolve("commission_rules.json"));
		long files = taskFileCount();
		// One payload of each editor kind, nine in all, each of which would change files, sources,
		// lines or the board if allowed.
		List<CustomPacketPayload> payloads = List.of(new SaveConfigTaskPayload(simple("Sneaky")), new EditConfigTaskPayload(BREAD),
				new CopyConfigTaskPayload(BREAD), new DeleteConfigTaskPayload(BREAD), new TestConfigTaskPayload(BREAD),
				new SaveSourceConfigPayload(source(true, "", "sneaky", "Sneaky", 1)), new DeleteSourceConfigPayload("shipyard"),
				new SaveTaskLinePayload(line(true, "", "sneaky", "tidalcommission:folk/folk_t1_bread_relief_01")),
				new DeleteTaskLinePayload("default/shipyard_launch.json"));
		payloads.forEach(EditorServerTest::send);
		// Each payload gets the same refusal, one message apiece.
		assertEquals(Collections.nCopies(payloads.size(), "You need operator permission to use the task editor."),
				TestHosts.takeMessages(host.player));
		assertEquals(files, taskFileCount());
		assertEquals(rules, Files.readString(root().resolve("commission_rules.json")));
		assertTrue(Files.exists(root().resolve("task_lines/default/shipyard_launch.json")));
		// Slot 0 staying face down shows the test payload did not start a task.
		assertEquals(TaskSlotState.FACE_DOWN, board().slot(0).state());
	}

	private static void send(CustomPacketPayload payload) {
		PacketDistributor.sendToServer(payload);
		// Processes queued packets now, so server replies and screens are in place when `send`
		// returns.
		NetworkRegistry.flush();
	}

	/** The path the last save reported, read from "Task saved: <path>". */
	private static String savedPath() {
		// Takes the newest message; earlier ones are discarded along with it.
		String message = TestHosts.takeMessages(host.player).getLast();
		assertTrue(message.startsWith("Task saved: "), message);
		return message.substring("Task saved: ".length());
	}

	private static Path root() {
		return FMLPaths.CONFIGDIR.get().resolve("tidalcommission");
	}

	private static Path tasks() {
		return root().resolve("tasks");
	}

	/**
	 * Counts every regular file below the tasks folder, recursively, to prove refused saves wrote
	 * nothing.
	 */
	private static long taskFileCount() throws IOException {
		try (Stream<Path> files = Files.walk(tasks())) {
			return files.filter(Files::isRegularFile).count();
		}
	}

	private static JsonObject read(Path file) throws IOException {
		return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
	}

	private static PlayerTaskBoard board() {
		// A fresh board is filled from the stored tag, so checks see what was saved rather than
		// any live board.
		PlayerTaskBoard board = new PlayerTaskBoard();
		TaskBoardNbt.read(host.player.getPersistentData().getCompound("tidalcommission.board"), board);
		return board;
	}

	/** The single-objective form: one objective, a cost and one reward (reward range given reversed). */
	private static CompoundTag simple(String brief) {
		CompoundTag data = new CompoundTag();
		data.putString("source", "folk");
		data.putInt("tier", 2);
		data.putInt("weight", 5);
		data.putDouble("duration", 1.5);
		data.putString("brief", brief);
		data.putString("requirementType", "item");
		data.putString("requirementItem", "minecraft:cod");
		data.putInt("requirementCount", 12);
		data.putString("costItem", "minecraft:iron_ingot");
		data.putInt("costCount", 3);
		data.putString("rewardItem", "minecraft:emerald");
		data.putInt("rewardMin", 5);
		// Max below min, which the save turns into the range [5,5].
		data.putInt("rewardMax", 2);
		return data;
	}

	/** The tag TaskConfigEditorScreen.save() builds: lists of objectives, rewards and options. */
	private static CompoundTag advanced(String brief, String... prerequisites) {
		CompoundTag data = new CompoundTag();
		// An empty edit file and empty id mean a new file, saved into the editor folder.
		data.putString("editFile", "");
		data.putString("id", "");
		data.putString("source", "official");
		data.putInt("tier", 3);
		data.putInt("stars", 2);
		data.putInt("weight", 10);
		data.putDouble("duration", 0.8);
		data.putString("brief", brief);
		data.putString("full", brief);
		ListTag objectives = new ListTag();
		objectives.add(objective("item", "minecraft:cod", 8, "check_only"));
		objectives.add(objective("kill_entity", "minecraft:zombie", 3, "consume"));
		data.put("requirements", objectives);
		data.putString("objectiveMode", "at_least");
		// 0 required objectives, saved as 1 with the at_least mode.
		data.putInt("objectiveRequired", 0);
		ListTag rewards = new ListTag();
		rewards.add(reward("item", "minecraft:emerald", 2, 4));
		rewards.add(reward("experience", "", 10, 20));
		data.put("baseRewards", rewards);
		CompoundTag option = new CompoundTag();
		option.putString("id", "option_1");
		option.putString("display", "");
		ListTag optionRewards = new ListTag();
		optionRewards.add(reward("item", "minecraft:diamond", 1, 1));
		option.put("rewards", optionRewards);
		ListTag options = new ListTag();
		options.add(option);
		data.put("rewardOptions", options);
		data.putInt("rewardChoiceCount", 1);
		data.putString("repeatMode", "cooldown");
		data.putLong("repeatCooldownSeconds", 600);
		data.putInt("repeatMaxCompletions", 2);
		// Immediate unlock when there are prerequisites, random otherwise.
		data.putString("unlockMode", prerequisites.length > 0 ? "immediate" : "random");
		ListTag required = new ListTag();
		for (String prerequisite : prerequisites) {
			required.add(StringTag.valueOf(prerequisite));
		}
		data.put("prerequisites", required);
		return data;
	}

	private static CompoundTag objective(String type, String target, int count, String deliveryMode) {
		CompoundTag tag = new CompoundTag();
		tag.putString("type", type);
		tag.putString("target", target);
		tag.putInt("count", count);
		tag.putString("matchMode", "item_only");
		tag.putString("deliveryMode", deliveryMode);
		tag.putInt("slot", -1);
		return tag;
	}

	private static CompoundTag reward(String type, String target, int min, int max) {
		CompoundTag tag = new CompoundTag();
		tag.putString("type", type);
		tag.putString("target", target);
		tag.putInt("min", min);
		tag.putInt("max", max);
		return tag;
	}

	/** The tag SourceConfigEditorScreen sends. */
	private static CompoundTag source(boolean creating, String originalId, String id, String name, int weight) {
		CompoundTag data = new CompoundTag();
		// With `creating` false, `originalId` picks the source to edit.
		data.putBoolean("creating", creating);
		data.putString("originalId", originalId);
		data.putString("id", id);
		data.putString("displayName", name);
		data.putInt("weight", weight);
		data.putBoolean("enabled", true);
		data.putString("color", "#3366AA");
		data.putString("icon", "minecraft:paper");
		return data;
	}

	/** The tag TaskLineEditorScreen sends. */
	private static CompoundTag line(boolean creating, String editFile, String id, String... taskIds) {
		CompoundTag data = new CompoundTag();
		data.putBoolean("creating", creating);
		data.putString("editFile", editFile);
		data.putString("id", id);
		// An empty id also empties the title, so one call breaks both required fields.
		data.putString("title", id.isEmpty() ? "" : "Harbor");
		data.putString("description", "Along the quay");
		data.putString("icon", "minecraft:book");
		ListTag tasks = new ListTag();
		for (String taskId : taskIds) {
			tasks.add(StringTag.valueOf(taskId));
		}
		data.put("tasks", tasks);
		return data;
	}
}
