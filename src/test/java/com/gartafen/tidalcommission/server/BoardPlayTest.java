/*
 * Plays the commission board end to end as a joined player. Each test sends the payloads the
 * client would send, or clicks, uses items and runs commands through the example host. It then
 * reads the board back from the player's saved NBT and checks slot states, item counts, messages
 * and screen text. The package-private Board class supplies the shared world and static helpers.
 * On boot it clears the task and task line folders and writes a small set of tasks, a gray pool
 * and one task line. Its reset() rewrites the rules, reloads and wipes the player's board,
 * history, stages, flags and inventory. BoardRulesTest imports the same helpers and world.
 */
package com.gartafen.tidalcommission.server;

import static com.gartafen.tidalcommission.server.Board.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.TidalCommissionMod;
import com.gartafen.tidalcommission.client.screen.PlayerTaskLineScreen;
import com.gartafen.tidalcommission.client.screen.TidalCommissionScreen;
import com.gartafen.tidalcommission.network.AbandonTaskPayload;
import com.gartafen.tidalcommission.network.AcceptTaskPayload;
import com.gartafen.tidalcommission.network.BoardRequestPayload;
import com.gartafen.tidalcommission.network.ClaimRewardChoicePayload;
import com.gartafen.tidalcommission.network.OpenSlotPayload;
import com.gartafen.tidalcommission.network.TaskLineRequestPayload;
import com.gartafen.tidalcommission.network.TestConfigTaskPayload;
import com.gartafen.tidalcommission.registry.ModItems;
import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.gartafen.tidalcommission.task.runtime.TaskBoardNbt;
import com.gartafen.tidalcommission.task.runtime.TaskSlotRuntime;
import example.ExampleHost;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** S-B1..S-B3, S-C1..S-C12 and S-J3, each run as the example host joins it (S-A1 is BootTest's). */
class BoardPlayTest {
	@BeforeAll
	static void boot() {
		// Writes the task, pool and task line files once for this class.
		Board.boot();
	}

	@BeforeEach
	void fresh() {
		// Empty extra rules gives the base setup that reset() writes.
		reset("");
	}

	@Test
	void boardRequestFollowsTheAccessMode() {
		// Modes starting with "a" or "e" (always_available, external_only) open without a board.
		// Under board_required and unlock_once the request is refused with the board message.
		for (String mode : List.of("always_available", "external_only", "board_required", "unlock_once")) {
			reset(",'access':{'mode':'" + mode + "'}");
			send(new BoardRequestPayload(1));
			assertEquals(mode.startsWith("a") || mode.startsWith("e"), !messages().contains("You need a Commission Board to open the board."), mode);
		}
		// The loop left unlock_once in force. A request while holding the board unlocks portable
		// access, so the request after clearing the inventory succeeds with no message.
		give("tidalcommission:commission_board", 1);
		send(new BoardRequestPayload(2));
		player().getInventory().clearContent();
		send(new BoardRequestPayload(3));
		assertEquals(List.of(), messages());
		assertTrue(player().getPersistentData().getBoolean("tidalcommission.portable_access_unlocked"));
	}

	@Test
	void usingTheBoardItemOpensItAndUnlocksPortableAccess() { // C50
		reset(",'access':{'mode':'unlock_once'}");
		give("tidalcommission:commission_board", 1);
		// Using the item both opens the board screen and sets the unlock flag.
		host.use("tidalcommission:commission_board");
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		assertTrue(player().getPersistentData().getBoolean("tidalcommission.portable_access_unlocked"));
	}

	@Test
	void aBoardWornInACurioSlotOpensTheBoardUnderBoardRequired() { // S-K5
		reset(",'access':{'mode':'board_required'}");
		// Puts the board in a curio slot rather than the inventory, and marks curios as loaded for
		// the mod. The finally block undoes that mark so other tests run with curios absent.
		CuriosApi.equip(player(), new ItemStack(ModItems.COMMISSION_BOARD.get()));
		ModList.get().setLoaded(TidalCommissionMod.MODID, "curios");
		try {
			host.command("tc open");
			assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		} finally {
			ModList.get().setLoaded(TidalCommissionMod.MODID);
		}
	}

	@Test
	void revealingACardByClickingPaysTheTierCostDirectedSlotsMore() {
		// Four gold: 1 pays the tier-1 reveal, and 3 pay the directed slot's tier-2 reveal.
		give("minecraft:gold_ingot", 4);
		host.command("tc open");
		// The two clicks reveal slot 0 at tier 1. Without stages, bread is the only tier-1 task
		// that does not need lab, so it is the draw.
		host.click(55, 72);
		host.click(80, 310);
		assertEquals("bread", task(0));
		assertEquals(TaskSlotState.FACE_UP, slot(0).state());
		// The offer deadline is 240 ticks ahead: accept_deadline_days 0.01 of a 24000-tick day.
		assertEquals(host.server.overworld().getGameTime() + 240, slot(0).deadlineGameTime());
		assertEquals(3, count("minecraft:gold_ingot"));
		host.minecraft.setScreen(null);
		messages();
		// Index 4 is the directed slot 5, and its tier-2 reveal costs 1.5 times the normal 2,
		// which is 3 gold and leaves none. The unknown source name does not stop the draw.
		send(new OpenSlotPayload(4, 2, "unknown_source"));
		assertEquals("zombies", task(4));
		assertEquals(0, count("minecraft:gold_ingot"));
		assertEquals(List.of("Drew a Tier 2 commission."), messages());
	}

	@Test
	void acceptTakesTheCostsOrOneVoucher() {
		give("minecraft:gold_ingot", 4);
		give("minecraft:iron_ingot", 1);
		// The tier-2 reveal takes 2 gold and draws zombies. Accepting it takes the other 2 gold
		// plus the 1 iron, leaving nothing.
		send(new OpenSlotPayload(0, 2, ""));
		send(new AcceptTaskPayload(0));
		assertEquals(TaskSlotState.IN_PROGRESS, slot(0).state());
		assertEquals(0, count("minecraft:gold_ingot") + count("minecraft:iron_ingot"));
		give("minecraft:gold_ingot", 2);
		give("tidalcommission:guarantee_voucher", 1);
		// The tier-1 reveal takes 1 of 2 gold. Accepting bread then spends the voucher instead of
		// the gold cost, so 1 gold is left.
		send(new OpenSlotPayload(1, 1, ""));
		messages();
		send(new AcceptTaskPayload(1));
		assertEquals(TaskSlotState.IN_PROGRESS, slot(1).state());
		assertEquals(1, count("minecraft:gold_ingot"));
		assertEquals(0, count("tidalcommission:guarantee_voucher"));
		assertEquals(List.of("Commission accepted with a Guarantee Voucher."), messages());
	}

	@Test
	void abandoningAnAcceptedTaskLocksTheSlotAndIsJournaled() {
		// testRun puts bread in progress in slot 0 without any cost.
		testRun("bread");
		send(new AbandonTaskPayload(0));
		assertEquals(TaskSlotState.PENALTY, slot(0).state());
		// The penalty end is wall-clock milliseconds, 10 minutes ahead within a second, unlike
		// deadlines, which are game ticks.
		assertEquals(System.currentTimeMillis() + 600_000, slot(0).penaltyUntilEpochMillis(), 1_000);
		// The newest journal entry records the abandon.
		assertEquals("abandoned", PlayerTaskHistory.journalEntries(player()).getCompound(0).getString("result"));
		assertEquals(List.of("Slot locked by penalty: 10m 0s"), messages());
	}

	@Test
	void turningInConsumesOrDepositsWhatTheObjectivesNeed() {
		// Bread needs 4 bread and pays 3 emeralds, so submitting takes 4 of the 5.
		give("minecraft:gold_ingot", 2);
		give("minecraft:bread", 5);
		send(new OpenSlotPayload(0, 1, ""));
		send(new AcceptTaskPayload(0));
		submit(0);
		assertEquals(TaskSlotState.COOLDOWN, slot(0).state());
		assertEquals(1, count("minecraft:bread"));
		assertEquals(3, count("minecraft:emerald"));
		assertEquals(1, PlayerTaskHistory.completedCount(player(), id("bread")));

		// mixed goes into slot 1, the first face-down slot, since slot 0 is cooling down.
		testRun("mixed");
		give("minecraft:iron_ingot", 6);
		// Iron is a deposit objective. Submitting with 6 of 10 stores 6 as progress, but 0
		// objectives are met against at_least 2, so the submit fails.
		submit(1);
		assertEquals(List.of("You do not have everything yet."), messages());
		assertEquals(6, slot(1).objectiveProgress(0));
		// With 6 already deposited, 4 of the 5 iron and 5 of the 6 coal are taken. That meets 2 of
		// the 3 objectives without the skeleton kill and adds 1 emerald, for 4 in total.
		give("minecraft:iron_ingot", 5);
		give("minecraft:coal", 6);
		submit(1);
		assertEquals(TaskSlotState.COOLDOWN, slot(1).state());
		assertEquals(1, count("minecraft:iron_ingot"));
		assertEquals(1, count("minecraft:coal"));
		assertEquals(4, count("minecraft:emerald"));
	}

	@Test
	void chosenRewardsComeWithTheFixedOnes() {
		// clock pays a fixed emerald plus any 2 of its 3 options.
		testRun("clock");
		give("minecraft:clock", 1);
		submit(0);
		assertEquals(TaskSlotState.REWARD_PENDING, slot(0).state());
		assertEquals(List.of("Reward ready to choose"), messages());
		// Choices 0 and 2 give 2 diamonds and 4 ender pearls with the fixed emerald, and option
		// 1's 8 gold is not paid.
		claim(0, 0, 2);
		assertEquals(TaskSlotState.COOLDOWN, slot(0).state());
		assertEquals(List.of(0, 2, 4, 1), List.of(count("minecraft:clock"), count("minecraft:diamond"), count("minecraft:ender_pearl"), count("minecraft:emerald")));
		assertEquals(0, count("minecraft:gold_ingot"));
	}

	@Test
	void timersExpireOffersTasksAndPenalties() throws InterruptedException {
		// Tier-1 tasks last 0.01 days (240 ticks). The expired penalty is 0.00001 days, under one
		// second of wall time.
		reset(",'timing':{'task_duration_days':{'1':0.01},'expired_penalty_days':{'1':0.00001}}");
		give("minecraft:gold_ingot", 1);
		// Slot 0 holds an unaccepted offer, and testRun then puts beach in progress in slot 1.
		send(new OpenSlotPayload(0, 1, ""));
		testRun("beach");
		// After 260 ticks both timers have run out. The offer moves to cooldown, and the
		// unfinished task moves to penalty with a failure entry.
		host.tick(260);
		assertEquals(TaskSlotState.COOLDOWN, slot(0).state());
		assertEquals(TaskSlotState.PENALTY, slot(1).state());
		assertEquals("failure", PlayerTaskHistory.journalEntries(player()).getCompound(0).getString("result"));
		// Sleeping 1.1 s passes the wall-clock penalty, and the next upkeep frees slot 1 while
		// slot 0's cooldown is still running.
		Thread.sleep(1_100);
		host.tick(20);
		assertEquals(TaskSlotState.FACE_DOWN, slot(1).state());
		assertEquals(TaskSlotState.COOLDOWN, slot(0).state());
	}

	@Test
	void offersRotateOntoFreeStandardSlotsForFree() { // C30
		// Rotation every 0.01 days (240 ticks) reveals 2 offers without charging gold.
		reset(",'offer_rotation':{'enabled':true,'auto_reveal_interval_days':0.01,'auto_reveal_count':2}");
		host.tick(20);
		assertEquals(TaskSlotState.FACE_DOWN, slot(0).state());
		host.tick(240);
		PlayerTaskBoard board = board();
		// Count 2 flips exactly the first two slots, and the rest, including the directed index 4,
		// stay face down.
		assertEquals(List.of(TaskSlotState.FACE_UP, TaskSlotState.FACE_UP, TaskSlotState.FACE_DOWN, TaskSlotState.FACE_DOWN, TaskSlotState.FACE_DOWN),
				board.slots().stream().map(TaskSlotRuntime::state).toList());
		assertTrue(host.screen().contains("New commission offer"));
	}

	@Test
	void completingAPrerequisitePlacesTheFollowUpAtOnce() {
		// The lab stage makes the lab-only tasks first and second eligible.
		host.command("tc stage add @s lab");
		testRun("first");
		give("minecraft:stick", 1);
		submit(0);
		// second has first as prerequisite with unlock_mode immediate. Completing first places
		// second face up in the next slot with a deadline, and the screen lists it with its
		// coordinates.
		assertEquals("second", task(1));
		assertEquals(TaskSlotState.FACE_UP, slot(1).state());
		assertTrue(slot(1).deadlineGameTime() > 0);
		assertTrue(host.screen().matches("(?s).*New commission offer\n  \\(\\d+, \\d+\\) second\n.*"));
	}

	@Test
	void killsCountTowardKillObjectives() {
		testRun("zombies");
		// The skeleton does not count, and the first zombie brings progress to 1 of 2.
		host.kill("minecraft:skeleton");
		host.kill("minecraft:zombie");
		assertEquals(1, slot(0).objectiveProgress(0));
		host.kill("minecraft:zombie");
		// A mob that dies of something else still credits the player who hit it last.
		Mob zombie = (Mob) EntityType.ZOMBIE.create(player().level());
		zombie.setLastHurtByMob(player());
		NeoForge.EVENT_BUS.post(new LivingDeathEvent(zombie, new DamageSource(null)));
		// The event was posted directly, so the resulting packets are flushed before the client
		// screen is checked.
		NetworkRegistry.flush();
		assertEquals(2, slot(0).objectiveProgress(0));
		assertTrue(host.screen().contains("Commission complete"));
		submit(0);
		// zombies pays 5 emeralds.
		assertEquals(5, count("minecraft:emerald"));
	}

	@Test
	void standingInABiomeOfTheTagCompletesTheVisit() {
		testRun("beach");
		// beach targets the is_beach tag. Forest is outside it, and 20 ticks give the periodic
		// biome check a chance to run.
		host.biome("minecraft:forest");
		host.tick(20);
		assertEquals(0, slot(0).objectiveProgress(0));
		host.biome("minecraft:beach");
		host.tick(20);
		assertEquals(1, slot(0).objectiveProgress(0));
		assertTrue(host.screen().contains("Commission complete"));
	}

	@Test
	void taskLineViewShowsEachTaskStatus() {
		testRun("first");
		send(new TaskLineRequestPayload(0));
		assertInstanceOf(PlayerTaskLineScreen.class, host.minecraft.screen);
		String text = host.screen();
		// The line holds bread (available), first (in progress) and second (locked behind first),
		// with 0 of 3 done.
		for (String expected : List.of("Test line", "0/3 done", "bread", "Available", "first", "In progress", "second", "Locked")) {
			assertTrue(text.contains(expected), expected);
		}
	}

	@Test
	void drawHonoursExclusionsStageWeightsAndTheLastTask() {
		// Each draw repeats 20 times, so a random wrong pick would very likely show. With lab and
		// calm, beach weighs 0. Naming beach as the last task steers the draw to another task, but
		// beach still comes back when it is the only candidate.
		for (int i = 0; i < 20; i++) {
			assertEquals(id("bread"), draw(1, null, Set.of(), Set.of()));
			assertEquals(id("second"), draw(1, null, Set.of(id("once")), Set.of("lab", "calm")));
			assertEquals(id("beach"), draw(1, null, Set.of(id("once"), id("second")), Set.of("lab")));
			assertEquals(id("second"), draw(1, id("beach"), Set.of(id("once")), Set.of("lab")));
			assertEquals(id("beach"), draw(1, id("beach"), Set.of(id("once"), id("second")), Set.of("lab")));
		}
		// With no stages and bread excluded, tier 1 has nothing to draw, so the result is null.
		assertNull(TaskDefinitionRepository.randomForTier(1, null, Set.of(id("bread")), Set.of()));
	}

	private static String draw(int tier, String last, Set<String> excluded, Set<String> stages) {
		// Dereferences the draw, so an empty draw would throw here; the empty case calls
		// randomForTier directly instead.
		return TaskDefinitionRepository.randomForTier(tier, last, excluded, stages).id();
	}
}

/**
 * The board tests' world: one source "test" whose tasks are the only ones loaded, one per tier
 * for plain draws, the others needing stage "lab"; slot 5 (index 4) is directed; no rotation.
 */
final class Board {
	/**
	 * Shared by both board test classes and set by boot().
	 */
	static ExampleHost host;
	/**
	 * JSON in single quotes; write() turns them into double quotes.
	 */
	private static final String GOLD = "'accept_cost':{'primary':{'item':'minecraft:gold_ingot','count':1}}";
	private static final String EMERALD = "'rewards':{'primary':{'item':'minecraft:emerald','count':1}}";
	/**
	 * Tasks carrying this rule are drawn only after the lab stage is added.
	 */
	private static final String LAB = "'stage_rules':{'requires_all':['lab']}";

	private Board() {
	}

	static void boot() {
		host = TestHosts.boot();
		// Clears the earlier seeding in tasks and task_lines, deepest paths first. It keeps the
		// defaults marker so a reload does not seed the default files again.
		try (Stream<Path> old = Stream.concat(Files.walk(config().resolve("tasks")), Files.walk(config().resolve("task_lines")))) {
			old.sorted(Comparator.reverseOrder()).filter(path -> !path.toString().endsWith(".defaults_initialized")).forEach(path -> path.toFile().delete());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The plain-draw tasks exclude lab, so adding the stage removes them from the pool.
		String notLab = "'stage_rules':{'excludes':['lab']}";
		task("bread", 1, "{'item':'minecraft:bread','count':4}", GOLD + ",'rewards':{'primary':{'item':'minecraft:emerald','count':3}}," + notLab);
		task("zombies", 2, "{'type':'kill_entity','target':'minecraft:zombie','count':2}", notLab
				+ ",'accept_cost':{'primary':{'item':'minecraft:gold_ingot','count':2},'extra':{'item':'minecraft:iron_ingot','count':1}}"
				+ ",'rewards':{'primary':{'item':'minecraft:emerald','count':5}}");
		// clock: one fixed emerald, plus 2 choices among 2 diamonds, 8 gold or 4 ender pearls.
		task("clock", 3, "{'item':'minecraft:clock','count':1}", GOLD + "," + notLab + ",'rewards':{'primary':{'item':'minecraft:emerald','count':1},'choose':2,'options':["
				+ "{'rewards':[{'item':'minecraft:diamond','count':2}]},{'rewards':[{'item':'minecraft:gold_ingot','count':8}]},{'rewards':[{'item':'minecraft:ender_pearl','count':4}]}]}");
		// beach's weight is multiplied by 0 while the player also has the calm stage.
		task("beach", 1, "{'type':'visit_biome','target':'#minecraft:is_beach'}", GOLD + "," + EMERALD
				+ ",'stage_rules':{'requires_all':['lab'],'weight_modifiers':[{'requires_all':['calm'],'multiply':0}]}");
		// mixed: iron as a deposit, coal, and a skeleton kill, and it completes when at least 2
		// are met.
		task("mixed", 2, "[{'item':'minecraft:iron_ingot','count':10,'delivery_mode':'deposit'},{'item':'minecraft:coal','count':5},"
				+ "{'type':'kill_entity','target':'minecraft:skeleton','count':1}]", GOLD + "," + EMERALD + "," + LAB + ",'objective_logic':{'mode':'at_least','required':2}");
		task("once", 1, "{'item':'minecraft:paper','count':1}", GOLD + "," + EMERALD + "," + LAB + ",'repeat':{'mode':'once'}");
		task("first", 3, "{'item':'minecraft:stick','count':1}", GOLD + "," + EMERALD + "," + LAB);
		// second requires first and is placed as soon as first completes; once mode stops it
		// repeating.
		task("second", 1, "{'item':'minecraft:stick','count':1}", GOLD + "," + EMERALD + "," + LAB
				+ ",'prerequisites':['" + id("first") + "'],'unlock_mode':'immediate','repeat':{'mode':'once'}");
		task("gray", 1, "{'item':'minecraft:paper','count':1}", GOLD + "," + EMERALD + "," + LAB + ",'source':'gray'");
		// One tier-1 gray bundle of 2 bone plus 1 coal, written at version 2 so it is not
		// upgraded.
		write("gray_reward_pools.json", "{'config_version':2,'gray_rewards':{'tier_1':[{'primary':{'item':'minecraft:bone','count':2},'extras':[{'item':'minecraft:coal','count':1}]}]}}");
		// The task line lists bread, first and second in that order.
		write("task_lines/test/line.json", "{'id':'tidalcommission:test_line','title':'Test line','description':'Three steps','icon':'minecraft:paper','tasks':['"
				+ id("bread") + "','" + id("first") + "','" + id("second") + "']}");
	}

	/** Rules over the base ones (later keys win), a reload, and a fresh board, history, stages and inventory. */
	static void reset(String rules) {
		// Base rules: only the test source, slot 5 directed at 1.5x cost, rotation off with
		// 240-tick offer deadlines, and 240-tick tier-1 tasks. The extra rules are appended after
		// these keys.
		write("commission_rules.json", "{'sources':[{'id':'test','weight':1}],'directed_slots':[{'enabled':true,'slot':5,'cost_multiplier':1.5}],"
				+ "'offer_rotation':{'enabled':false,'accept_deadline_days':0.01},'timing':{'task_duration_days':{'1':0.01,'2':1,'3':1}}" + rules + "}");
		host.minecraft.setScreen(null);
		host.command("tc reload");
		host.command("tc admin reset @s");
		host.command("tc stage clear @s");
		// The unlock flag and the history are removed straight from persistent data.
		player().getPersistentData().remove("tidalcommission.portable_access_unlocked");
		player().getPersistentData().remove("tidalcommission.task_history");
		player().getInventory().clearContent();
		// Drains the messages produced by the commands above.
		messages();
	}

	static ServerPlayer player() {
		return host.player;
	}

	static String id(String name) {
		return "tidalcommission:test/" + name;
	}

	static void send(CustomPacketPayload payload) {
		PacketDistributor.sendToServer(payload);
		NetworkRegistry.flush();
	}

	/** The admin test run: the task goes in progress in the first face-down slot (the screen it opens is closed). */
	static void testRun(String name) {
		// The path is relative to the tasks folder, matching where task() wrote the file.
		send(new TestConfigTaskPayload("test/" + name + ".json"));
		host.minecraft.setScreen(null);
		messages();
	}

	static void submit(int slot) {
		// Reads the slot's task id and opened tier from the saved board, so a slot without a task
		// would throw here.
		send(new com.gartafen.tidalcommission.network.SubmitTaskPayload(slot, slot(slot).definition().id(), slot(slot).openedTier()));
	}

	static void claim(int slot, int... choices) {
		CompoundTag data = new CompoundTag();
		data.putInt("slot", slot);
		// Choices are indexes into the task's options list.
		data.putIntArray("choices", choices);
		send(new ClaimRewardChoicePayload(data));
	}

	static PlayerTaskBoard board() {
		// Rebuilds a new board from the saved NBT on every call, so it shows the server state at
		// that moment and changes to it are not written back.
		PlayerTaskBoard board = new PlayerTaskBoard();
		TaskBoardNbt.read(player().getPersistentData().getCompound("tidalcommission.board"), board);
		return board;
	}

	static TaskSlotRuntime slot(int index) {
		return board().slot(index);
	}

	/** The short name of the slot's task, or null. */
	static String task(int index) {
		// Strips the "tidalcommission:test/" prefix, so "tidalcommission:test/bread" gives
		// "bread".
		return slot(index).definition() == null ? null : slot(index).definition().id().substring(id("").length());
	}

	static void give(String item, int count) {
		host.give(item, count);
	}

	static int count(String item) {
		return TestHosts.count(player(), TestHosts.item(item));
	}

	/** What the player read since the last call: the server's messages, then the client's. */
	static List<String> messages() {
		// Both queues are emptied by this call.
		List<String> all = new ArrayList<>(TestHosts.takeMessages(player()));
		all.addAll(TestHosts.takeMessages(host.localPlayer));
		return all;
	}

	private static void task(String name, int tier, String requirements, String rest) {
		// Every task here is in source test, with brief_description equal to its name.
		write("tasks/test/" + name + ".json", "{'id':'" + id(name) + "','source':'test','tier':" + tier + ",'brief_description':'" + name
				+ "','requirements':" + requirements + "," + rest + "}");
	}

	private static void write(String file, String json) {
		try {
			Path path = config().resolve(file);
			Files.createDirectories(path.getParent());
			// Every single quote becomes a double quote, so the JSON text here cannot hold
			// apostrophes.
			Files.writeString(path, json.replace('\'', '"'));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Path config() {
		return FMLPaths.CONFIGDIR.get().resolve("tidalcommission");
	}
}
