/*
 * Exercises the extension points an add-on relies on, against one test host shared by every test.
 * The static setup registers an objective type before the host boots, so task files that name it
 * can load. Later tests write task JSON into the config tasks folder and run the reload command.
 * They then put the task on a fresh player's board and drive progress and submission through the
 * same entry points the client uses. Board state is checked by decoding the player's persistent
 * NBT into a new board, and tests that change global state (the current server, the loaded mod
 * list) restore it in finally blocks.
 */
package com.gartafen.tidalcommission.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.TidalCommissionMod;
import com.gartafen.tidalcommission.api.objective.CommissionObjectiveProgress;
import com.gartafen.tidalcommission.api.objective.CommissionObjectiveType;
import com.gartafen.tidalcommission.api.objective.CommissionObjectiveTypes;
import com.gartafen.tidalcommission.api.reward.CommissionRewardType;
import com.gartafen.tidalcommission.api.reward.CommissionRewardTypes;
import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.client.screen.TidalCommissionScreen;
import com.gartafen.tidalcommission.compat.CuriosCompat;
import com.gartafen.tidalcommission.registry.ModItems;
import com.gartafen.tidalcommission.server.PlayerStageSavedData;
import com.gartafen.tidalcommission.server.ServerBoardManager;
import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.model.TaskReward;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.gartafen.tidalcommission.task.runtime.TaskBoardNbt;
import com.gartafen.tidalcommission.task.runtime.TaskSlotRuntime;
import example.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** S-K1..S-K6: what add-on mods use: objective and reward types, progress, stages, the Curios check, the server hooks. */
class ApiTest {
	/**
	 * The id the add-on's objective type is registered under; progress calls must use this id,
	 * while task files name the type by its serialized string "addon:ring_bell".
	 */
	private static final ResourceLocation BELL = ResourceLocation.fromNamespaceAndPath("addon", "ring_bell");
	private static ExampleHost host;
	/**
	 * Bumped on every join so each test gets a player under a name no other test has used.
	 */
	private static int joined;

	/** An add-on registers its objective type while the game starts, before the tasks load. */
	@BeforeAll
	static void boot() {
		// Registering must come before TestHosts.boot, because booting loads the task definitions,
		// and a task whose objective type is unknown is skipped, as the second test shows.
		CommissionObjectiveTypes.register(new CommissionObjectiveType(BELL, "addon:ring_bell", null, null, null, true, false, null));
		host = TestHosts.boot();
	}

	@Test
	void addOnProgressCompletesATaskThatPaysItemExperienceAndCommandRewards() throws IOException {
		// The rewards string is spliced in right after "primary": in writeTask's JSON, so it
		// supplies the primary object (2 emeralds) and then continues the rewards object with an
		// extras array (7 experience and a stage command).
		writeTask("bell", "addon:ring_bell", "{\"item\": \"minecraft:emerald\", \"count\": 2}, \"extras\": [{\"type\": \"experience\", \"count\": 7},"
				+ " {\"type\": \"command\", \"command\": \"/tc stage add {player} bell_ringer\"}]");
		ServerPlayer ringer = host.join("Ringer" + joined++, 0);
		// The test task lands in slot 0, which both slot() and submit() read.
		assertTrue(ServerBoardManager.adminTestTask(ringer, TaskDefinitionRepository.byId("tidalcommission:addon/bell")));

		// Two rings of three: turning it in now fails and keeps the task.
		CommissionObjectiveProgress.add(ringer, BELL, "harbor_bell", 2);
		// The requirement count written by writeTask is 3, so at progress 2 the submission is
		// refused and the counter stays at 2.
		submit(ringer);
		assertEquals(TaskSlotState.IN_PROGRESS, slot(ringer).state());
		assertEquals(2, slot(ringer).objectiveProgress(0));

		// complete marks the objective done without counting out the missing ring, so the next
		// submit is accepted.
		CommissionObjectiveProgress.complete(ringer, BELL, "harbor_bell");
		submit(ringer);
		// A paid-out task goes to COOLDOWN; the 2 emeralds and 7 experience checked next come
		// straight from the reward JSON.
		assertEquals(TaskSlotState.COOLDOWN, slot(ringer).state());
		assertEquals(2, TestHosts.count(ringer, Items.EMERALD));
		assertEquals(7, ringer.totalExperience);
		// The command ran at permission 2 for a plain player, with the player's name put in.
		assertEquals(Set.of("bell_ringer"), PlayerStageSavedData.get(host.server).stages(ringer));
	}

	@Test
	void objectiveTypesMustBeNamespacedLowerCaseAndUnique() throws IOException {
		// Reuses the serialized id BELL already holds, under a different resource id, so this
		// registration fails on the duplicate string alone.
		CommissionObjectiveType dup = new CommissionObjectiveType(ResourceLocation.fromNamespaceAndPath("addon", "other"), "addon:ring_bell", null, null, null, true, false, null);
		// The other three are refused for a missing namespace, upper case and a leading space.
		for (CommissionObjectiveType bad : List.of(dup, type("ring_gong"), type("Addon:gong"), type(" addon:gong"))) {
			assertThrows(IllegalArgumentException.class, () -> CommissionObjectiveTypes.register(bad));
		}
		// Lookup, unlike registration, accepts surrounding spaces and mixed case, so "
		// ADDON:Ring_Bell" still resolves to BELL.
		assertEquals(BELL, CommissionObjectiveTypes.find(" ADDON:Ring_Bell").orElseThrow().id());
		// The four built-in types come first and the add-on type follows; none of the refused
		// registrations were added.
		assertEquals(List.of("item", "tag", "kill_entity", "visit_biome", "addon:ring_bell"),
				CommissionObjectiveTypes.values().stream().map(CommissionObjectiveType::serializedId).toList());

		// A task whose type nobody registered is skipped; progress for an unknown type is dropped.
		writeTask("gong", "addon:ring_gong", "{\"item\": \"minecraft:emerald\", \"count\": 1}");
		assertNull(TaskDefinitionRepository.byId("tidalcommission:addon/gong"));
		writeTask("bell", "addon:ring_bell", "{\"item\": \"minecraft:emerald\", \"count\": 1}");
		ServerPlayer ringer = host.join("Ringer" + joined++, 0);
		// Looked up without the "addon/" folder segment; byId also resolves an id whose folder
		// prefix is left out, as the last test shows with an official task.
		ServerBoardManager.adminTestTask(ringer, TaskDefinitionRepository.byId("tidalcommission:bell"));
		// ring_gong was never registered, so this call changes nothing and objective 0 stays at 0.
		CommissionObjectiveProgress.add(ringer, ResourceLocation.fromNamespaceAndPath("addon", "ring_gong"), "harbor_bell", 3);
		assertEquals(0, slot(ringer).objectiveProgress(0));
	}

	@Test
	void rewardTypesRegisterOnceAndGrantOnlyWhatIsKnown() {
		// Filled by TitleReward.grant, so the test sees exactly which rewards reached the add-on
		// type.
		List<String> granted = new ArrayList<>();
		CommissionRewardTypes.register(new TitleReward("addon:title", granted));
		// Each is refused for upper case, surrounding whitespace or being blank.
		for (String bad : List.of("ITEM ", " ", "Addon:Title")) {
			assertThrows(IllegalArgumentException.class, () -> CommissionRewardTypes.register(new TitleReward(bad, granted)));
		}
		ServerPlayer player = host.join("Rewarded" + joined++, 0);
		// For a TEXT target the itemId field carries the title text, which TitleReward records.
		CommissionRewardTypes.grant(player, new TaskReward("addon:title", "harbor master", 1, 1, "", null));
		// An unregistered reward type grants nothing, so no emerald reaches the inventory.
		CommissionRewardTypes.grant(player, new TaskReward("addon:unknown", "minecraft:emerald", 1, 1, "", null));
		// The count range 2 to 4 is rolled, which is why the check below accepts any total from 2
		// to 4.
		CommissionRewardTypes.grant(player, new TaskReward("experience", "", 2, 4, "", null));
		assertEquals(List.of("harbor master"), granted);
		assertEquals(0, TestHosts.count(player, Items.EMERALD));
		assertTrue(player.totalExperience >= 2 && player.totalExperience <= 4, "experience " + player.totalExperience);
		// Display of an unknown type falls back to the reward's own display text, here "Shown".
		assertEquals("Shown", CommissionRewardTypes.display(new TaskReward("addon:unknown", "x", 1, 1, "Shown", null)).getString());
	}

	@Test
	void stagesAreCleanedAndSurviveARestart() {
		ServerPlayer player = host.join("Staged" + joined++, 0);
		PlayerStageSavedData stages = PlayerStageSavedData.get(host.server);
		// Stage names are normalised: " Nether Gate! " is stored as "nethergate", and add returns
		// true only when the stage is new.
		assertTrue(stages.add(player, " Nether Gate! "));
		assertTrue(stages.add(player, "harbor"));
		// "HARBOR" normalises to the stored "harbor", so add reports no change.
		assertFalse(stages.add(player, "HARBOR"));
		assertTrue(stages.remove(player, "harbor"));
		assertEquals(Set.of("nethergate"), stages.stages(player));

		// The restarted server must read the stage back from saved data.
		var restarted = TestHosts.restart(host);
		try {
			assertEquals(Set.of("nethergate"), PlayerStageSavedData.get(restarted).stages(player));
			// clear returns how many stages it removed, here the single "nethergate".
			assertEquals(1, PlayerStageSavedData.get(restarted).clear(player));
			// Without a running server the data is a detached copy: nothing lands in the world.
			ServerLifecycleHooks.setCurrentServer(null);
			PlayerStageSavedData.get().add(player, "lost");
			assertEquals(Set.of(), PlayerStageSavedData.get(restarted).stages(player));
		} finally {
			// Later tests use host.server, so it is put back even if an assertion fails.
			ServerLifecycleHooks.setCurrentServer(host.server);
		}
	}

	@Test
	void curiosCheckFindsABoardInACurioSlotOnlyWithCuriosLoaded() {
		ServerPlayer wearer = host.join("Wearer" + joined++, 0);
		ServerPlayer other = host.join("Other" + joined++, 0);
		// The board item goes into a curio slot for one player; the other wears a clock.
		CuriosApi.equip(wearer, new ItemStack(ModItems.COMMISSION_BOARD.get()));
		CuriosApi.equip(other, new ItemStack(Items.CLOCK));
		// Curios is not yet marked as loaded, so even the worn board is not found.
		assertFalse(CuriosCompat.hasCommissionBoardEquipped(wearer));
		// Marks this mod and curios as loaded; the finally block sets the list back to this mod
		// alone so later tests run without Curios.
		ModList.get().setLoaded(TidalCommissionMod.MODID, "curios");
		try {
			assertTrue(CuriosCompat.hasCommissionBoardEquipped(wearer));
			assertFalse(CuriosCompat.hasCommissionBoardEquipped(other));
			// A null player gives false rather than an exception.
			assertFalse(CuriosCompat.hasCommissionBoardEquipped(null));
		} finally {
			ModList.get().setLoaded(TidalCommissionMod.MODID);
		}
	}

	@Test
	void serverHooksOpenTheBoardAndFindTasks() {
		host.minecraft.setScreen(null);
		CommissionAccess.open(host.player);
		// open sends a packet; flushing delivers it so the client screen exists before the check.
		NetworkRegistry.flush();
		assertInstanceOf(TidalCommissionScreen.class, host.minecraft.screen);
		assertTrue(ServerBoardManager.hasBoardAccess(host.player));

		String id = "tidalcommission:official/official_t1_drowned_patrol_08";
		assertEquals(id, TaskDefinitionRepository.byId("tidalcommission:official_t1_drowned_patrol_08").id());
		// The per-source count must agree with counting every loaded definition whose source id is
		// folk.
		assertEquals(TaskDefinitionRepository.all().stream().filter(task -> task.source().id().equals("folk")).count(),
				TaskDefinitionRepository.taskCountForSource("folk"));
		assertTrue(TaskDefinitionRepository.taskCountForSource("folk") > 0);
	}

	private static CommissionObjectiveType type(String serializedId) {
		// Every call shares the resource id addon:gong, so only the serialized id differs between
		// the refused cases.
		return new CommissionObjectiveType(ResourceLocation.fromNamespaceAndPath("addon", "gong"), serializedId, null, null, null, true, false, null);
	}

	/** A task author's file in config/tidalcommission/tasks/addon, then /tc reload. */
	private static void writeTask(String name, String objective, String rewards) throws IOException {
		Path dir = Files.createDirectories(FMLPaths.CONFIGDIR.get().resolve("tidalcommission").resolve("tasks").resolve("addon"));
		// Every written task has target harbor_bell, count 3 and an accept cost of one gold ingot;
		// only the objective type and the primary rewards vary.
		Files.writeString(dir.resolve(name + ".json"), "{\"id\": \"tidalcommission:addon/" + name + "\", \"source\": \"official\", \"tier\": 1,"
				+ " \"brief_description\": \"Ring the bell\", \"requirements\": {\"type\": \"" + objective + "\", \"target\": \"harbor_bell\", \"count\": 3},"
				+ " \"accept_cost\": {\"primary\": {\"item\": \"minecraft:gold_ingot\", \"count\": 1}}, \"rewards\": {\"primary\": " + rewards + "}}");
		// Without the reload the repository would not see the new file and byId would return null.
		host.command("tc reload");
	}

	private static void submit(ServerPlayer player) {
		// Submits slot 0 through the client-side hook, with the given player standing in as the
		// client.
		TestHosts.asClient(host, player, () -> ClientHooks.submitTaskToServer(0, "", 1));
	}

	private static TaskSlotRuntime slot(ServerPlayer player) {
		// Decodes the NBT saved under "tidalcommission.board" into a throwaway board, so checks
		// see what the server stored.
		PlayerTaskBoard board = new PlayerTaskBoard();
		TaskBoardNbt.read(player.getPersistentData().getCompound("tidalcommission.board"), board);
		return board.slot(0);
	}

	/** An add-on's reward type: remembers what it granted. */
	private record TitleReward(String serializedId, List<String> granted) implements CommissionRewardType {
		@Override
		public String translationKey() {
			return "reward_type.addon.title";
		}

		@Override
		public TargetKind targetKind() {
			return TargetKind.TEXT;
		}

		@Override
		public Optional<String> validate(TaskReward reward) {
			// Accepts every reward, so no task using this type is rejected on load.
			return Optional.empty();
		}

		@Override
		public void grant(ServerPlayer player, TaskReward reward) {
			// Records the itemId, which for this TEXT type holds the title text.
			granted.add(reward.itemId());
		}

		@Override
		public Component display(TaskReward reward) {
			return Component.literal(reward.itemId());
		}
	}
}
