/*
 * Checks player-posted commissions from end to end: posting puts rewards into escrow, bad requests
 * are refused, cancelling, taking and fulfilling work, and escrow survives a restart and an
 * expiry. Each owner is a freshly joined player that sends the create or cancel request as its own
 * client; the host player draws and takes the offers by opening tier-1 slots. The results are read
 * back from the board NBT, the history journal and PlayerCommissionSavedData. After each test
 * every commission still open is cancelled for all recorded owners, so no escrow or
 * open-commission limit carries into the next test.
 */
package com.gartafen.tidalcommission.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.TestHosts;
import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.gartafen.tidalcommission.task.runtime.TaskBoardNbt;
import com.gartafen.tidalcommission.task.runtime.TaskSlotRuntime;
import com.mojang.authlib.GameProfile;
import example.ExampleHost;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** S-D1..S-D5: player commissions, switched on in player_commissions.json as a server owner would. */
class PlayerCommissionTest {
	private static ExampleHost host;
	/**
	 * Appended to joined names, so every joined player is unique across tests.
	 */
	private static int joined;
	/**
	 * Every player that posted, so the cleanup after each test can find their open commissions.
	 */
	private static final Set<ServerPlayer> owners = new HashSet<>();

	@BeforeAll
	static void boot() {
		// Enables player commissions and gives them a pick weight far above the board tasks', so
		// opened cards favour them.
		host = TestHosts.boot(2, Map.of("player_commissions.json", "{\"enabled\": true, \"player_commission_pick_weight\": 1000000}"));
	}

	@BeforeEach
	void freshBoard() {
		host.player.getInventory().clearContent();
		host.command("tc admin reset @s");
		TestHosts.takeMessages(host.player);
	}

	@AfterEach
	void cancelWhatIsStillOpen() {
		// Cleanup works on host.server's saved data, so the current server and the client binding
		// are set back to the first host before it runs.
		ServerLifecycleHooks.setCurrentServer(host.server);
		NetworkRegistry.bindClient(host.player, host.localPlayer);
		for (ServerPlayer owner : owners) {
			// Only commissions nobody accepted can be cancelled here; accepted ones stay as they
			// are.
			ownIds(owner).forEach(id -> PlayerCommissionSavedData.get(host.server).cancelIfUnaccepted(owner, id));
		}
		owners.clear();
	}

	@Test
	void postingTakesTheRewardsIntoEscrow() {
		host.player.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
		// The rewards are 3 of the 5 diamonds in slot 3, so 2 stay with the player.
		post(host.player, request("Bring cod", -1, 3, 3));
		assertEquals(2, TestHosts.count(host.player, Items.DIAMOND));
		assertTrue(TestHosts.takeMessages(host.player).contains("Player commission posted."));

		// The reward slot is also the slot that names the requirement: refused, nothing taken.
		post(host.player, request("Bring diamonds", 3, 3, 1));
		assertEquals(List.of("Invalid reward slot."), TestHosts.takeMessages(host.player));
		assertEquals(2, TestHosts.count(host.player, Items.DIAMOND));
	}

	@Test
	void createRefusesBadRequestsBeforeTakingAnything() {
		ServerPlayer owner = poster();
		owner.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 10));
		// Each bad request triggers one refusal, in order: blank brief, unknown source, unknown
		// item id, empty requirement slot 7, reward slot 99 with nothing in it, and 11 rewards
		// from a stack of 10.
		CompoundTag badSource = request("Bring cod", -1, 3, 1);
		badSource.putString("source", "nowhere");
		CompoundTag unknownItem = request("Bring cod", -1, 3, 1);
		unknownItem.putString("requirementItem", "minecraft:no_such_item");
		CompoundTag emptySlot = request("Bring cod", 7, 3, 1);
		CompoundTag noRewards = request("Bring cod", -1, 99, 1);
		for (CompoundTag bad : List.of(request(" ", -1, 3, 1), badSource, unknownItem, emptySlot, noRewards, request("Bring cod", -1, 3, 11))) {
			post(owner, bad);
		}
		assertEquals(List.of("Enter a brief description.", "Unknown or disabled source.", "Invalid requirement item.", "Invalid requirement item.",
				"Add at least one reward.", "Invalid reward slot."), TestHosts.takeMessages(owner));
		// None of the refusals took anything.
		assertEquals(10, TestHosts.count(owner, Items.DIAMOND));

		// Five open commissions are the limit; a cancelled one frees its place.
		for (int i = 0; i < 6; i++) {
			// Six posts at one diamond each: the sixth reply is the refusal, leaving 5 in escrow
			// and 5 in hand.
			post(owner, request("Bring cod " + i, -1, 3, 1));
		}
		assertEquals("You have too many open commissions.", TestHosts.takeMessages(owner).get(5));
		cancel(owner, ownIds(owner).get(0));
		post(owner, request("Bring cod again", -1, 3, 1));
		assertEquals(List.of("Commission cancelled; rewards returned.", "Player commission posted."), TestHosts.takeMessages(owner));
	}

	@Test
	void onlyTheOwnerCancelsAndOnlyBeforeAnyoneAccepts() {
		ServerPlayer owner = poster();
		post(owner, request("Bring cod", -1, 3, 3));
		String id = ownIds(owner).get(0);
		// Not the owner, then an empty id that names no open commission, then a cancel after
		// someone accepted: all three are refused and the 3 escrowed diamonds stay out of the
		// owner's hands.
		cancel(host.player, id);
		cancel(owner, "");
		int slot = drawCommission();
		ClientHooks.requestAcceptTask(slot);
		NetworkRegistry.flush();
		cancel(owner, id);
		assertEquals(List.of("You can only cancel your own commission."), TestHosts.takeMessages(host.player));
		assertEquals(List.of("Player commission posted.", "That commission is not open.", "Someone has already accepted it."), TestHosts.takeMessages(owner));
		assertEquals(2, TestHosts.count(owner, Items.DIAMOND));

		// Abandoning gives the place back, and the owner may cancel again.
		ClientHooks.requestAbandonTask(slot);
		NetworkRegistry.flush();
		cancel(owner, id);
		assertEquals(List.of("Commission cancelled; rewards returned."), TestHosts.takeMessages(owner));
		assertEquals(5, TestHosts.count(owner, Items.DIAMOND));
	}

	@Test
	void anotherPlayerTakesAndFulfilsIt() {
		ServerPlayer owner = poster();
		post(owner, request("Bring cod", -1, 3, 3));
		host.player.getInventory().add(new ItemStack(Items.COD, 3));

		// The host player holds the 3 cod asked for, so the submit pays out the 3 escrowed
		// diamonds and consumes the cod.
		int slot = drawCommission();
		ClientHooks.requestAcceptTask(slot);
		ClientHooks.submitTaskToServer(slot, slotOf(host.player, slot).definition().id(), 1);
		NetworkRegistry.flush();
		assertEquals(3, TestHosts.count(host.player, Items.DIAMOND));
		assertEquals(0, TestHosts.count(host.player, Items.COD));
		assertEquals(TaskSlotState.COOLDOWN, slotOf(host.player, slot).state());
		// The owner gets nothing for the delivered items, only the news.
		assertEquals(2, TestHosts.count(owner, Items.DIAMOND));
		assertEquals(0, TestHosts.count(owner, Items.COD));
		assertTrue(TestHosts.takeMessages(owner).contains("Player completed the player commission: Bring cod"));
		// A fulfilled commission is no longer listed among its owner's open ones.
		assertTrue(ownIds(owner).isEmpty());
	}

	@Test
	void takingRulesForOwnersFullCommissionsAndOtherHolders() {
		ServerPlayer owner = poster();
		post(owner, request("Bring cod", -1, 3, 3));
		// Never offered to its owner: every slot the owner opens draws a board task.
		owner.getInventory().add(new ItemStack(Items.GOLD_INGOT, 5));
		// The owner opens all five slots and none of them shows the owner's own commission.
		for (int slot = 0; slot < 5; slot++) {
			int open = slot;
			asClient(owner, () -> ClientHooks.requestOpenSlot(open, 1, ""));
			assertFalse(PlayerCommissionSavedData.get(host.server).isPlayerCommission(slotOf(owner, slot).definition().id()));
		}

		// Two hold the offer; once one accepts, the commission is full and the other's offer cools down.
		ServerPlayer other = host.join("Other" + joined++, 0);
		other.getInventory().add(new ItemStack(Items.GOLD_INGOT, 5));
		int slot = drawCommission();
		asClient(other, () -> ClientHooks.requestOpenSlot(0, 1, ""));
		// The other player holds the same offer in slot 0 before the host player accepts it.
		assertTrue(PlayerCommissionSavedData.get(host.server).isPlayerCommission(slotOf(other, 0).definition().id()));
		ClientHooks.requestAcceptTask(slot);
		NetworkRegistry.flush();
		assertEquals(TaskSlotState.COOLDOWN, slotOf(other, 0).state());
		assertEquals(TaskSlotState.IN_PROGRESS, slotOf(host.player, slot).state());

		// With two places, the second holder fails once the first completes it.
		ServerPlayer owner2 = poster();
		CompoundTag twoPlaces = request("Bring salmon", -1, 3, 2);
		twoPlaces.putString("requirementItem", "minecraft:salmon");
		// Two places let the other player and the host player both accept the salmon commission.
		twoPlaces.putInt("maxAccepts", 2);
		post(owner2, twoPlaces);
		asClient(other, () -> ClientHooks.requestOpenSlot(1, 1, ""));
		asClient(other, () -> ClientHooks.requestAcceptTask(1));
		int second = drawCommission();
		ClientHooks.requestAcceptTask(second);
		host.player.getInventory().add(new ItemStack(Items.SALMON, 3));
		// The reward count is 2, hence the host player's 2 diamonds; the other holder's slot cools
		// down and its journal records a failure.
		ClientHooks.submitTaskToServer(second, "", 1);
		NetworkRegistry.flush();
		assertEquals(2, TestHosts.count(host.player, Items.DIAMOND));
		assertEquals(TaskSlotState.COOLDOWN, slotOf(other, 1).state());
		assertEquals("failure", PlayerTaskHistory.journalEntries(other).getCompound(0).getString("result"));
	}

	@Test
	void escrowAndAcceptancesSurviveARestart() {
		ServerPlayer owner = poster();
		post(owner, request("Bring cod", -1, 3, 3));
		int slot = drawCommission();
		ClientHooks.requestAcceptTask(slot);
		NetworkRegistry.flush();
		String taskId = slotOf(host.player, slot).definition().id();

		// After the restart both players are logged in again, and the listing shows the accepted
		// taker, so the owner can no longer cancel.
		IntegratedServer restarted = TestHosts.restart(host);
		ServerPlayer ownerAgain = login(restarted, owner.getGameProfile());
		ServerPlayer takerAgain = login(restarted, host.player.getGameProfile());
		CompoundTag listed = PlayerCommissionSavedData.get(restarted).listOpenForOwner(ownerAgain).getList("tasks", Tag.TAG_COMPOUND).getCompound(0);
		assertEquals("Bring cod", listed.getString("brief"));
		assertEquals(1, listed.getInt("accepted"));
		assertFalse(listed.getBoolean("canCancel"));
		assertTrue(PlayerCommissionSavedData.get(restarted).complete(takerAgain, taskId).completed());
		assertEquals(3, TestHosts.count(takerAgain, Items.DIAMOND));
	}

	@Test
	void expiredRewardsGoBackToTheOwnerAtTheNextLogin() {
		ServerPlayer owner = poster();
		post(owner, request("Bring cod", -1, 3, 3));
		// Taken off the player list so the owner is offline when the commission expires.
		host.server.getPlayerList().removePlayer(owner);

		IntegratedServer restarted = TestHosts.restart(host);
		// A week passes before the restart: the saved expiry is in the past.
		ListTag saved = restarted.overworld().getDataStorage().savedTags().get("tidalcommission_player_commissions").getList("commissions", Tag.TAG_COMPOUND);
		// The last saved entry is this test's commission, posted just above.
		saved.getCompound(saved.size() - 1).putLong("expireAtMillis", 1L);
		// Someone else's login expires it while the owner is away; the items wait for the owner.
		login(restarted, host.player.getGameProfile());
		// Built but not logged in, so it stands for the offline owner whose escrow is not yet
		// paid.
		ServerPlayer ownerAgain = new ServerPlayer(restarted, owner.getGameProfile());
		assertTrue(PlayerCommissionSavedData.get(restarted).listOpenForOwner(ownerAgain).getList("tasks", Tag.TAG_COMPOUND).isEmpty());
		assertEquals(0, TestHosts.count(ownerAgain, Items.DIAMOND));

		login(restarted, ownerAgain);
		// The login event pays the 3 escrowed diamonds back.
		assertEquals(3, TestHosts.count(ownerAgain, Items.DIAMOND));
		// Paid once: a second login gives nothing more.
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(ownerAgain));
		assertEquals(3, TestHosts.count(ownerAgain, Items.DIAMOND));
	}

	/** What the create screen sends: cod (by id) or the item in requirementSlot, paid with rewardCount items from rewardSlot. */
	private static CompoundTag request(String brief, int requirementSlot, int rewardSlot, int rewardCount) {
		CompoundTag data = new CompoundTag();
		data.putString("source", "official");
		data.putInt("tier", 1);
		data.putString("brief", brief);
		data.putString("full", "");
		data.putInt("requirementSlot", requirementSlot);
		// A requirement slot of 0 or more takes the item from that slot, so the id is left empty;
		// otherwise 3 cod are asked for by id.
		data.putString("requirementItem", requirementSlot < 0 ? "minecraft:cod" : "");
		data.putInt("requirementCount", 3);
		data.putString("requirementMatchMode", "item_only");
		// One place only unless a test raises maxAccepts.
		data.putInt("maxAccepts", 1);
		CompoundTag reward = new CompoundTag();
		reward.putInt("slot", rewardSlot);
		reward.putInt("count", rewardCount);
		ListTag rewards = new ListTag();
		rewards.add(reward);
		data.put("rewards", rewards);
		return data;
	}

	/** A second player, logged in, with 5 diamonds in slot 3. */
	private static ServerPlayer poster() {
		// Each poster joins with permission 0 under a new name; its join chat is drained so tests
		// read only their own replies.
		ServerPlayer owner = host.join("Owner" + joined++, 0);
		owner.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
		TestHosts.takeMessages(owner);
		return owner;
	}

	private static void post(ServerPlayer owner, CompoundTag request) {
		// Recorded before sending, so the cleanup also reaches owners whose post was refused.
		owners.add(owner);
		asClient(owner, () -> ClientHooks.createPlayerCommission(request));
	}

	private static void cancel(ServerPlayer owner, String id) {
		asClient(owner, () -> ClientHooks.cancelPlayerCommission(id));
	}

	private static void asClient(ServerPlayer player, Runnable send) {
		TestHosts.asClient(host, player, send);
	}

	private static List<String> ownIds(ServerPlayer owner) {
		// Ids in the order of the owner's open listing; tests treat index 0 as the first one
		// posted.
		ListTag tasks = PlayerCommissionSavedData.get(host.server).listOpenForOwner(owner).getList("tasks", Tag.TAG_COMPOUND);
		return tasks.stream().map(tag -> ((CompoundTag) tag).getString("id")).toList();
	}

	/** The example's player opens tier-1 cards (paying gold) until one shows a player commission. */
	private static int drawCommission() {
		host.player.getInventory().add(new ItemStack(Items.GOLD_INGOT, 5));
		for (int slot = 0; slot < 5; slot++) {
			// Only face-down slots are opened; the first that shows a player commission is
			// returned, and if none of the five does, the test fails.
			if (slotOf(host.player, slot).state() == TaskSlotState.FACE_DOWN) {
				ClientHooks.requestOpenSlot(slot, 1, "");
				NetworkRegistry.flush();
				if (PlayerCommissionSavedData.get(host.server).isPlayerCommission(slotOf(host.player, slot).definition().id())) {
					return slot;
				}
			}
		}
		throw new AssertionError("no player commission drawn");
	}

	private static TaskSlotRuntime slotOf(ServerPlayer player, int slot) {
		// Decodes a fresh board from the saved NBT on each call, so it always shows the state
		// after the last flush.
		PlayerTaskBoard board = new PlayerTaskBoard();
		TaskBoardNbt.read(player.getPersistentData().getCompound("tidalcommission.board"), board);
		return board.slot(slot);
	}

	private static ServerPlayer login(MinecraftServer server, GameProfile profile) {
		return login(server, new ServerPlayer(server, profile));
	}

	private static ServerPlayer login(MinecraftServer server, ServerPlayer player) {
		// Adds the player to the list and then fires the login event, the hook the expiry test
		// relies on to expire commissions and pay escrow back.
		server.getPlayerList().addPlayer(player);
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		return player;
	}
}
