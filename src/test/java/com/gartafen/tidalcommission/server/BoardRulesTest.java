/*
 * Checks the refusals and edge rules of the board against the same Board world that BoardPlayTest
 * uses. The cases cover unpaid costs, a full inventory, expired offers, unmet objectives,
 * once-only and prerequisite tasks, reward choice checks, gray rewards, a stage-blocked follow-up,
 * board access and the dispatch token. Each test sends payloads or uses items, then asserts the
 * exact messages, slot states and item counts. A refused action must therefore leave the board and
 * the inventory as they were.
 */
package com.gartafen.tidalcommission.server;

import static com.gartafen.tidalcommission.server.Board.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.network.AbandonTaskPayload;
import com.gartafen.tidalcommission.network.AcceptTaskPayload;
import com.gartafen.tidalcommission.network.BoardRequestPayload;
import com.gartafen.tidalcommission.network.OpenSlotPayload;
import com.gartafen.tidalcommission.network.TaskLineRequestPayload;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import java.util.List;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules under the board jobs: costs, inventory room, deadlines, objectives, repeats, prerequisites, choices, gates. */
class BoardRulesTest {
	/**
	 * Reply for a slot or tier with nothing to draw or submit.
	 */
	private static final String NO_TASK = "No commission is available here.";

	@BeforeAll
	static void boot() {
		Board.boot();
	}

	@BeforeEach
	void fresh() {
		reset("");
	}

	@Test
	void unpaidCostsTakeNothingAndCreativePaysNone() {
		// With 1 gold the tier-2 reveal, which costs 2, is refused. Tier 4 and index 5, past the
		// five slots, find nothing, and no gold is taken.
		give("minecraft:gold_ingot", 1);
		send(new OpenSlotPayload(0, 2, ""));
		send(new OpenSlotPayload(0, 4, ""));
		send(new OpenSlotPayload(5, 1, ""));
		assertEquals(List.of("Not enough Gold Ingot.", NO_TASK, NO_TASK), messages());
		assertEquals(TaskSlotState.FACE_DOWN, slot(0).state());
		// Four gold: the reveal takes 2 and draws zombies. Its accept cost of 2 gold and 1 iron
		// cannot be met, so nothing is taken.
		give("minecraft:gold_ingot", 3);
		send(new OpenSlotPayload(0, 2, ""));
		messages();
		send(new AcceptTaskPayload(0));
		assertEquals(List.of("You cannot pay the accept cost."), messages());
		assertEquals(TaskSlotState.FACE_UP, slot(0).state());
		assertEquals(2, count("minecraft:gold_ingot"));

		// In creative mode, revealing clock into slot 1 and accepting zombies take no gold.
		// Submitting slot 0 completes it without any kills and pays 5 emeralds.
		player().setCreative(true);
		send(new OpenSlotPayload(1, 3, ""));
		send(new AcceptTaskPayload(0));
		submit(0);
		player().setCreative(false);
		assertEquals("clock", task(1));
		assertEquals(TaskSlotState.COOLDOWN, slot(0).state());
		assertEquals(2, count("minecraft:gold_ingot"));
		assertEquals(5, count("minecraft:emerald"));
	}

	@Test
	void rewardsThatDoNotFitAreDroppedAtThePlayersFeet() {
		testRun("zombies");
		host.kill("minecraft:zombie");
		host.kill("minecraft:zombie");
		// Fills all 36 main slots with full stacks so the 5 emeralds have nowhere to go.
		for (int i = 0; i < 36; i++) {
			player().getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
		}
		submit(0);
		assertEquals(0, count("minecraft:emerald"));
		List<ItemStack> dropped = player().level().droppedItems().stream().map(ItemEntity::getItem).toList();
		assertTrue(dropped.stream().anyMatch(stack -> stack.is(Items.EMERALD) && stack.getCount() == 5), dropped.toString());
	}

	@Test
	void anOfferPastItsDeadlineCannotBeAccepted() {
		// The next timer upkeep (every 20 player ticks) comes one tick after the deadline.
		while (player().tickCount % 20 != 1) {
			host.tick(1);
		}
		// The reveal takes 1 of 2 gold. The refused accept finds the slot already in cooldown, and
		// only that 1 gold was spent.
		give("minecraft:gold_ingot", 2);
		send(new OpenSlotPayload(0, 1, ""));
		host.tick(240);
		messages();
		send(new AcceptTaskPayload(0));
		assertEquals(List.of("The offer has expired."), messages());
		assertEquals(TaskSlotState.COOLDOWN, slot(0).state());
		assertEquals(1, count("minecraft:gold_ingot"));
	}

	@Test
	void unmetObjectivesKeepTheTaskAndTheItems() {
		// bread in slot 0 with 3 of 4 bread, zombies in slot 1 with 1 of 2 kills, and slot 2
		// empty.
		testRun("bread");
		give("minecraft:bread", 3);
		testRun("zombies");
		host.kill("minecraft:zombie");
		submit(0);
		submit(1);
		// Sent directly because submit() would read a missing definition for the empty slot 2.
		send(new com.gartafen.tidalcommission.network.SubmitTaskPayload(2, "", 1));
		assertEquals(List.of("You do not have everything yet.", "You do not have everything yet.", NO_TASK), messages());
		assertEquals(TaskSlotState.IN_PROGRESS, slot(0).state());
		assertEquals(TaskSlotState.IN_PROGRESS, slot(1).state());
		assertEquals(3, count("minecraft:bread"));
	}

	@Test
	void onceTasksAndUnmetPrerequisitesAreNotDrawn() {
		// With lab, once is placed and completed. The next tier-1 draw finds only beach, since
		// second still needs first, and the draw after that finds nothing and keeps its gold.
		host.command("tc stage add @s lab");
		testRun("once");
		give("minecraft:paper", 1);
		submit(0);
		give("minecraft:gold_ingot", 2);
		send(new OpenSlotPayload(1, 1, ""));
		assertEquals("beach", task(1));
		messages();
		send(new OpenSlotPayload(2, 1, ""));
		assertEquals(List.of(NO_TASK), messages());
		assertEquals(TaskSlotState.FACE_DOWN, slot(2).state());
		assertEquals(1, count("minecraft:gold_ingot"));
	}

	@Test
	void rewardChoicesMustMatchTheChoiceCount() {
		testRun("clock");
		give("minecraft:clock", 1);
		submit(0);
		messages();
		// Three choices where 2 are required, then a claim on slot 1, which has no reward waiting.
		// Both leave slot 0 pending.
		claim(0, 0, 0, 5);
		claim(1, 0, 1);
		assertEquals(List.of("Choose exactly 2 option(s).", "That reward choice is not valid."), messages());
		assertEquals(TaskSlotState.REWARD_PENDING, slot(0).state());
		assertEquals(0, count("minecraft:diamond") + count("minecraft:emerald"));
		// The only tier-3 task waits for its reward choice, so another slot cannot draw it too.
		player().setCreative(true);
		send(new OpenSlotPayload(1, 3, ""));
		player().setCreative(false);
		assertEquals(List.of(NO_TASK), messages());
		// Options 1 and 2 give 8 gold and 4 ender pearls, plus the fixed emerald.
		claim(0, 1, 2);
		assertEquals(List.of(8, 4, 1, 0), List.of(count("minecraft:gold_ingot"), count("minecraft:ender_pearl"), count("minecraft:emerald"), count("minecraft:diamond")));
	}

	@Test
	void grayTasksPayABundleFromTheGrayPoolInstead() {
		// The task's own emerald is not paid; instead the tier-1 gray bundle gives 2 bone and 1
		// coal.
		testRun("gray");
		give("minecraft:paper", 1);
		submit(0);
		assertEquals(List.of(2, 1, 0), List.of(count("minecraft:bone"), count("minecraft:coal"), count("minecraft:emerald")));
	}

	@Test
	void aStageBlockedFollowUpWaitsForTheStage() {
		testRun("first");
		give("minecraft:stick", 1);
		// Without lab, second cannot be placed when first completes, and the line screen shows it
		// waiting. After the stage is added, a board request places it.
		submit(0);
		assertEquals(TaskSlotState.FACE_DOWN, slot(1).state());
		send(new TaskLineRequestPayload(0));
		assertTrue(host.screen().contains("Waiting for a free slot"));
		host.command("tc stage add @s lab");
		send(new BoardRequestPayload(0));
		assertEquals("second", task(1));
	}

	@Test
	void openingASlotNeedsBoardAccess() {
		reset(",'access':{'mode':'board_required'}");
		give("minecraft:gold_ingot", 1);
		// Under board_required, revealing needs the board in the inventory, and the same request
		// succeeds once it is there.
		send(new OpenSlotPayload(0, 1, ""));
		assertEquals(List.of("You need a Commission Board in your inventory."), messages());
		give("tidalcommission:commission_board", 1);
		send(new OpenSlotPayload(0, 1, ""));
		assertEquals(List.of("Drew a Tier 1 commission."), messages());
	}

	@Test
	void dispatchTokenNeedsABoardAndClearsTheLongestWait() { // S-C12, C49
		// Three tokens: only the one successful use below is consumed, which leaves 2.
		give("tidalcommission:dispatch_token", 3);
		testRun("bread");
		send(new AbandonTaskPayload(0));
		messages();
		// Without a board the token is refused, and the abandon penalty in slot 0 stays.
		host.use("tidalcommission:dispatch_token");
		assertEquals(List.of("You need a Commission Board in your inventory."), messages());
		assertEquals(TaskSlotState.PENALTY, slot(0).state());
		give("tidalcommission:commission_board", 1);
		testRun("clock");
		give("minecraft:clock", 1);
		submit(1);
		claim(1, 0, 1);
		messages();
		// The token frees slot 0's penalty and leaves slot 1's reward cooldown in place.
		host.use("tidalcommission:dispatch_token");
		assertEquals(TaskSlotState.FACE_DOWN, slot(0).state());
		assertEquals(TaskSlotState.COOLDOWN, slot(1).state());
		assertTrue(messages().contains("A waiting slot is ready again."));
		assertTrue(player().getCooldowns().isOnCooldown(TestHosts.item("tidalcommission:dispatch_token")));
		// After the timers are cleared and 100 ticks pass, the next use finds no waiting slot and
		// keeps its token.
		host.command("tc admin clear_timers @s");
		host.tick(100);
		host.use("tidalcommission:dispatch_token");
		List<String> read = messages();
		assertTrue(read.contains("No slot is waiting on a penalty or cooldown."), read.toString());
		assertEquals(2, count("tidalcommission:dispatch_token"));
	}
}
