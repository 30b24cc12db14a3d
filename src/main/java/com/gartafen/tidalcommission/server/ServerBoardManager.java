/*
 * Runs the server side of each player's commission board. Network handlers, admin entry points,
 * item use and a once-per-second player tick each load the board from the player's persistent NBT,
 * advance its timed slots, act on a slot, save the board back and push the whole board plus
 * client-facing config to that player. Slots move between face down, face up (an offer with an
 * accept deadline), in progress, reward pending, cooldown and penalty. Deadlines count game ticks,
 * while cooldowns and penalties count wall-clock milliseconds. Player-made commissions live in
 * shared server data, so accepting or completing one can rewrite other online players' boards.
 * Every call works on a freshly loaded copy, so any change must be followed by saveBoard or it is
 * lost.
 */
package com.gartafen.tidalcommission.server;

import com.gartafen.tidalcommission.compat.CuriosCompat;
import com.gartafen.tidalcommission.config.CommissionConfig;
import com.gartafen.tidalcommission.config.GrayRewardConfig;
import com.gartafen.tidalcommission.config.OfferRotationRules;
import com.gartafen.tidalcommission.config.OpenCostConfig;
import com.gartafen.tidalcommission.config.PenaltyConfig;
import com.gartafen.tidalcommission.config.PlayerCommissionConfig;
import com.gartafen.tidalcommission.config.SourceConfig;
import com.gartafen.tidalcommission.network.AbandonTaskPayload;
import com.gartafen.tidalcommission.network.AcceptTaskPayload;
import com.gartafen.tidalcommission.network.BoardRequestPayload;
import com.gartafen.tidalcommission.network.BoardStatePayload;
import com.gartafen.tidalcommission.network.CancelPlayerCommissionPayload;
import com.gartafen.tidalcommission.network.ClaimCommissionCodexMilestonePayload;
import com.gartafen.tidalcommission.network.ClaimRewardChoicePayload;
import com.gartafen.tidalcommission.network.CommissionCodexRequestPayload;
import com.gartafen.tidalcommission.network.CommissionCompletedPayload;
import com.gartafen.tidalcommission.network.CommissionOfferAvailablePayload;
import com.gartafen.tidalcommission.network.CreatePlayerCommissionPayload;
import com.gartafen.tidalcommission.network.DebugResetBoardPayload;
import com.gartafen.tidalcommission.network.OpenSlotPayload;
import com.gartafen.tidalcommission.network.PlayerCommissionListPayload;
import com.gartafen.tidalcommission.network.PlayerCommissionListRequestPayload;
import com.gartafen.tidalcommission.network.SubmitTaskPayload;
import com.gartafen.tidalcommission.network.TaskLineRequestPayload;
import com.gartafen.tidalcommission.network.TaskLineStatePayload;
import com.gartafen.tidalcommission.registry.ModItems;
import com.gartafen.tidalcommission.task.TaskInventoryHelper;
import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.loader.TaskLineRepository;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskLineDefinition;
import com.gartafen.tidalcommission.task.model.TaskRequirement;
import com.gartafen.tidalcommission.task.model.TaskReward;
import com.gartafen.tidalcommission.task.model.TaskRewardOption;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import com.gartafen.tidalcommission.task.model.TaskSource;
import com.gartafen.tidalcommission.task.model.TaskUnlockMode;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.gartafen.tidalcommission.task.runtime.TaskBoardNbt;
import com.gartafen.tidalcommission.task.runtime.TaskSlotRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Every member is static and the constructor is private, so the class only groups handlers and
 * helpers. It holds no state of its own between calls; all lasting state sits in player persistent
 * data or shared saved data.
 */
public final class ServerBoardManager
{
    /**
     * Key in the player's persistent data that holds the serialized board. Only loadBoard,
     * saveBoard and copyPersistentBoardData read or write it.
     */
    private static final String BOARD_KEY = "tidalcommission.board";
    /**
     * Sticky flag set when the player is seen with a board or loaded through adminTestTask. In
     * UNLOCK_ONCE mode, hasBoardAccess keeps granting access through this flag after the board
     * item is gone, and configTag reports it to the client.
     */
    private static final String ACCESS_UNLOCKED_KEY = "tidalcommission.portable_access_unlocked";

    private ServerBoardManager()
    {
    }

    /**
     * Answers the client's request to open the board screen. The unlock flag is set before the
     * access check, so holding a board once is enough for later access in UNLOCK_ONCE mode. A
     * denied player still receives the board together with an access-denied message key.
     */
    public static void handleBoardRequest(BoardRequestPayload payload, IPayloadContext context)
    {
        // enqueueWork defers the body to the main server thread, where player data and the level
        // can be read and changed. Every payload handler here defers its work the same way before
        // it touches the player.
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                if (hasCommissionBoard(player))
                {
                    player.getPersistentData().putBoolean(ACCESS_UNLOCKED_KEY, true);
                }

                if (!hasBoardAccess(player))
                {
                    sendState(player, loadBoard(player), "screen.tidalcommission.access_denied", "");
                    return;
                }

                // Onboarding is told about the opening only after access is granted.
                // sendCurrentState then refreshes timers before it sends.
                OnboardingTasks.markBoardOpened(player);
                sendCurrentState(player);
            }
        });
    }

    /**
     * Reveals a face-down slot at the requested tier. All validation, cost handling and task
     * drawing happen in openSlot.
     */
    public static void handleOpenSlot(OpenSlotPayload payload, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                openSlot(player, payload);
            }
        });
    }

    /**
     * The slot index comes straight from the client; acceptTask range-checks it with validSlot.
     */
    public static void handleAcceptTask(AcceptTaskPayload payload, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                acceptTask(player, payload.slotIndex());
            }
        });
    }

    /**
     * The slot index is unchecked here; abandonTask validates it after refreshing timers.
     */
    public static void handleAbandonTask(AbandonTaskPayload payload, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                abandonTask(player, payload.slotIndex());
            }
        });
    }

    /**
     * Client-triggered reset, gated on the gamemaster permission level. Without that level the
     * player only gets an action-bar denial and the board is untouched.
     */
    public static void handleDebugResetBoard(DebugResetBoardPayload payload, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS))
                {
                    player.displayClientMessage(Component.translatable("command.tidalcommission.debug_reset_denied"), true);
                    return;
                }
                // resetBoard replaces every slot with a default board.
                resetBoard(player, "command.tidalcommission.debug_reset");
            }
        });
    }

    public static void handleTaskLineRequest(TaskLineRequestPayload payload, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                // Timers are refreshed and saved before the task-line view is built, so statuses
                // such as available or in_progress reflect offers and tasks that expired since the
                // last save.
                PlayerTaskBoard board = loadBoard(player);
                if (refreshTimedSlots(player, board))
                {
                    saveBoard(player, board);
                }
                PacketDistributor.sendToPlayer(player, new TaskLineStatePayload(taskLineStateTag(player, board)));
            }
        });
    }

    /**
     * Performs the same full reset as adminRefreshBoard. The two differ only in the message key
     * shown to the target player.
     */
    public static void adminResetBoard(ServerPlayer player)
    {
        resetBoard(player, "command.tidalcommission.admin_reset_target");
    }

    public static void adminRefreshBoard(ServerPlayer player)
    {
        resetBoard(player, "command.tidalcommission.admin_refresh_target");
    }

    /**
     * Zeroes every slot's penalty timestamp. Slots in penalty, cooldown, expired or abandoned
     * states go back to face down; face-up, in-progress and reward-pending slots keep their state
     * apart from the zeroed timestamp.
     */
    public static void adminClearTimers(ServerPlayer player)
    {
        PlayerTaskBoard board = loadBoard(player);
        for (TaskSlotRuntime runtime : board.slots())
        {
            runtime.setPenaltyUntilEpochMillis(0L);
            if (runtime.state() == TaskSlotState.PENALTY
                    || runtime.state() == TaskSlotState.COOLDOWN
                    || runtime.state() == TaskSlotState.EXPIRED
                    || runtime.state() == TaskSlotState.ABANDONED)
            {
                runtime.resetToFaceDown();
            }
        }
        saveBoard(player, board);
        sendState(player, board, "command.tidalcommission.admin_clear_timers_target", "");
    }

    /**
     * Loads a given definition straight into the first face-down slot as an in-progress task. This
     * skips open and accept costs, eligibility and source rules. It returns false, with no change,
     * when no slot is face down.
     */
    public static boolean adminTestTask(ServerPlayer player, TaskDefinition definition)
    {
        PlayerTaskBoard board = loadBoard(player);
        TaskSlotRuntime slot = board.slots().stream()
                .filter(candidate -> candidate.state() == TaskSlotState.FACE_DOWN)
                .findFirst()
                .orElse(null);
        if (slot == null)
        {
            sendState(player, board, "command.tidalcommission.editor_test_no_slot", "");
            return false;
        }
        // Clears leftovers on the chosen slot before filling it, so timers and flags start fresh.
        slot.resetToFaceDown();
        slot.setDefinition(definition);
        slot.setLastTaskId(definition.id());
        slot.setOpenedTier(definition.tier());
        slot.setState(TaskSlotState.IN_PROGRESS);
        // A definition with no positive duration gets deadline 0, which refreshTimedSlots treats
        // as no time limit.
        slot.setDeadlineGameTime(completionDeadlineGameTime(player, definition));
        slot.setLowTimeWarned(false);
        slot.resetObjectiveProgress();
        // Grants the portable-access flag, so the tester can reopen the board without holding one.
        player.getPersistentData().putBoolean(ACCESS_UNLOCKED_KEY, true);
        saveBoard(player, board);
        sendState(player, board, "command.tidalcommission.editor_test_loaded", definition.briefDescription());
        return true;
    }

    /**
     * Carries the board and the unlock flag from one player entity to another. copy() deep-copies
     * the board tag, so the two entities never share one tag instance. A key absent on the
     * original is left as it is on the clone.
     */
    public static void copyPersistentBoardData(Player original, Player clone)
    {
        CompoundTag originalData = original.getPersistentData();
        if (originalData.contains(BOARD_KEY))
        {
            clone.getPersistentData().put(BOARD_KEY, originalData.getCompound(BOARD_KEY).copy());
        }
        if (originalData.contains(ACCESS_UNLOCKED_KEY))
        {
            clone.getPersistentData().putBoolean(ACCESS_UNLOCKED_KEY, originalData.getBoolean(ACCESS_UNLOCKED_KEY));
        }
    }

    /**
     * Creation is delegated to the shared player-commission data. The board is resent whatever the
     * outcome, and the result's message key is shown in the action bar.
     */
    public static void handleCreatePlayerCommission(CreatePlayerCommissionPayload payload, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                PlayerCommissionSavedData.CreateResult result = PlayerCommissionSavedData.get(player.server)
                        .create(player, payload.data());
                sendCurrentState(player);
                player.displayClientMessage(Component.translatable(result.messageKey()), true);
            }
        });
    }

    public static void handlePlayerCommissionListRequest(PlayerCommissionListRequestPayload payload, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                PlayerCommissionSavedData data = PlayerCommissionSavedData.get(player.server);
                // Expiring first keeps commissions whose time has run out off the list sent to the
                // owner.
                data.expireOpenCommissions(player.server);
                PacketDistributor.sendToPlayer(player, new PlayerCommissionListPayload(
                        data.listOpenForOwner(player),
                        ""));
            }
        });
    }

    public static void handleCancelPlayerCommission(CancelPlayerCommissionPayload payload, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                PlayerCommissionSavedData data = PlayerCommissionSavedData.get(player.server);
                // The owner gets the refreshed list carrying the result key, an action-bar
                // message, and a board resend whose refresh pass moves any in-progress copy of a
                // closed commission into cooldown.
                PlayerCommissionSavedData.CancelResult result = data.cancelIfUnaccepted(player, payload.id());
                PacketDistributor.sendToPlayer(player, new PlayerCommissionListPayload(
                        data.listOpenForOwner(player),
                        result.messageKey()));
                player.displayClientMessage(Component.translatable(result.messageKey()), true);
                sendCurrentState(player);
            }
        });
    }

    public static void handleCommissionCodexRequest(CommissionCodexRequestPayload payload, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                // An empty message key asks for a plain state send of the codex statistics.
                CommissionCodexStats.sendState(player, "");
            }
        });
    }

    public static void handleClaimCommissionCodexMilestone(ClaimCommissionCodexMilestonePayload payload, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                // The client-sent completed value is passed unchecked; CommissionCodexStats.claim
                // decides whether the milestone can be claimed.
                CommissionCodexStats.claim(player, payload.completed());
            }
        });
    }

    public static void handleClaimRewardChoice(ClaimRewardChoicePayload payload, IPayloadContext context)
    {
        context.enqueueWork(() ->
        {
            if (context.player() instanceof ServerPlayer player)
            {
                // The payload's NBT carries a slot index and an int array of option indexes, and
                // claimRewardChoice validates both.
                claimRewardChoice(player, payload.data());
            }
        });
    }

    /**
     * Turns in an in-progress task. The order matters: timers are refreshed first, so an overdue
     * task is already in penalty. Player-commission status is checked before any item is taken.
     * Requirements are consumed next, and only then are rewards granted or a reward choice opened.
     */
    public static void submitTask(ServerPlayer player, SubmitTaskPayload payload)
    {
        PlayerTaskBoard board = loadBoard(player);
        if (refreshTimedSlots(player, board))
        {
            saveBoard(player, board);
        }

        // The index is checked only after the refresh, so timers still advance on a bad request.
        if (!validSlot(payload.slotIndex()))
        {
            sendState(player, board, "screen.tidalcommission.no_task", "");
            return;
        }

        TaskSlotRuntime runtime = board.slot(payload.slotIndex());
        TaskDefinition definition = runtime.definition();
        if (runtime.state() != TaskSlotState.IN_PROGRESS || definition == null)
        {
            sendState(player, board, "screen.tidalcommission.no_task", "");
            return;
        }

        PlayerCommissionSavedData playerCommissions = PlayerCommissionSavedData.get(player.server);
        playerCommissions.expireOpenCommissions(player.server);
        // When the commission behind this task has closed, the attempt is journaled as a failure
        // and the slot goes to completion cooldown instead of penalty.
        if (playerCommissions.isClosedPlayerCommission(definition.id()))
        {
            PlayerTaskHistory.recordJournal(player, definition, PlayerTaskHistory.JournalResult.FAILURE);
            // Math.max(1, ...) treats an unset opened tier of 0 as tier 1 for the cooldown lookup.
            // The same guard appears wherever a tier picks a timing value.
            enterCompletionCooldown(player, board, runtime, Math.max(1, runtime.openedTier()));
            sendState(player, board, "screen.tidalcommission.player_commission.closed", "");
            return;
        }

        // Validation runs before prepareRequirementSubmission, so a player commission that cannot
        // be completed takes no items from the player.
        PlayerCommissionSavedData.CompleteResult completionValidation = playerCommissions.validateCompletion(player, definition.id());
        if (completionValidation.playerCommission() && !completionValidation.completed())
        {
            sendState(player, board, completionValidation.messageKey(), "");
            return;
        }

        // Creative players skip requirement checks and consumption entirely. On failure the board
        // is still saved, because deposits made during the attempt are kept as objective progress.
        if (!player.isCreative() && !prepareRequirementSubmission(player, runtime, definition))
        {
            saveBoard(player, board);
            sendState(player, board, "screen.tidalcommission.submit_missing", "");
            return;
        }

        // complete performs the real completion for player commissions. For ordinary tasks only
        // its playerCommission() flag is used later.
        PlayerCommissionSavedData.CompleteResult playerCommissionResult = playerCommissions.complete(player, definition.id());
        if (playerCommissionResult.playerCommission())
        {
            if (!playerCommissionResult.completed())
            {
                sendState(player, board, playerCommissionResult.messageKey(), "");
                return;
            }
            if (PlayerCommissionConfig.get().broadcastCompletion())
            {
                player.server.getPlayerList().broadcastSystemMessage(Component.translatable(
                        "message.tidalcommission.player_commission.completed",
                        player.getDisplayName(), playerCommissionResult.brief()), false);
            }
            // Other online players holding the same commission in progress are journaled as
            // failed, moved to cooldown and told it closed.
            invalidateOpenPlayerCommissionForOnlinePlayers(player, definition.id());
        }
        else if (!definition.rewardOptions().isEmpty())
        {
            // Tasks with reward options stop here. The slot waits in REWARD_PENDING with its
            // deadline cleared, which refreshTimedSlots never expires, until claimRewardChoice
            // finishes the completion.
            runtime.setState(TaskSlotState.REWARD_PENDING);
            runtime.setDeadlineGameTime(0L);
            saveBoard(player, board);
            sendState(player, board, "screen.tidalcommission.reward_choice_ready", "");
            return;
        }
        else
        {
            grantAutomaticRewards(player, runtime, definition);
        }
        // Reached by player commissions and by tasks with automatic rewards only.
        finishCompletion(player, board, runtime, definition, playerCommissionResult.playerCommission());
    }

    /**
     * Tops up deposit objectives from the inventory until enough objectives are met,
     * then consumes the items of the counted consume-mode objectives.
     */
    private static boolean prepareRequirementSubmission(ServerPlayer player, TaskSlotRuntime runtime, TaskDefinition definition)
    {
        List<TaskRequirement> requirements = definition.requirements();
        int alreadySatisfied = 0;
        // A deposit already filled on an earlier submit counts here too, so it lowers
        // missingForPass.
        for (int i = 0; i < requirements.size(); i++)
        {
            TaskRequirement requirement = requirements.get(i);
            if (isObjectiveComplete(player, runtime, requirement, i))
            {
                alreadySatisfied++;
            }
        }

        // Example: three of four objectives required and one objective already met, so two
        // more must be filled from deposits.
        int missingForPass = Math.max(0, definition.objectiveRules().requiredFor(requirements.size()) - alreadySatisfied);
        // Deposits draw only what each objective still lacks, in requirement order, and stop once
        // enough objectives are full. An objective that fills only partly keeps that partial
        // progress for the next submit.
        if (missingForPass > 0)
        {
            for (int i = 0; i < requirements.size() && missingForPass > 0; i++)
            {
                TaskRequirement requirement = requirements.get(i);
                if (requirement.isInventoryRequirement()
                        && requirement.deliveryMode() == TaskRequirement.DeliveryMode.DEPOSIT
                        && runtime.objectiveProgress(i) < requirement.count())
                {
                    int needed = requirement.count() - runtime.objectiveProgress(i);
                    // consumeRequirementUpTo returns how many units it actually took, which is
                    // fewer than needed when the inventory runs short.
                    int consumed = TaskInventoryHelper.consumeRequirementUpTo(player, requirement, needed);
                    runtime.setObjectiveProgress(i, runtime.objectiveProgress(i) + consumed);
                    if (runtime.objectiveProgress(i) >= requirement.count())
                    {
                        missingForPass--;
                    }
                }
            }
        }

        // Satisfaction is counted again after depositing, because deposits may have completed
        // objectives and consume-mode checks read the live inventory.
        ArrayList<Integer> satisfiedIndices = new ArrayList<>();
        for (int i = 0; i < requirements.size(); i++)
        {
            if (isObjectiveComplete(player, runtime, requirements.get(i), i))
            {
                satisfiedIndices.add(i);
            }
        }
        // Returning here keeps deposited items in the objectives; no consume-mode item has been
        // taken yet.
        if (!definition.objectiveRules().isSatisfied(satisfiedIndices.size(), requirements.size()))
        {
            return false;
        }

        // Only the first required satisfied objectives, in index order, have consume-mode items
        // taken. Example: with required 2 and satisfied indexes 0, 1 and 3, items are taken for 0
        // and 1, and the loop breaks before 3. A satisfied objective that is not consume-mode
        // still uses up one of those places.
        int required = definition.objectiveRules().requiredFor(requirements.size());
        int consumedUnits = 0;
        for (int index : satisfiedIndices)
        {
            if (consumedUnits++ >= required)
            {
                break;
            }
            TaskRequirement requirement = requirements.get(index);
            if (requirement.isInventoryRequirement()
                    && requirement.deliveryMode() == TaskRequirement.DeliveryMode.CONSUME)
            {
                TaskInventoryHelper.consumeRequirement(player, requirement);
            }
        }
        return true;
    }

    /**
     * Deposit objectives are done when stored progress reaches the count. Consume objectives are
     * done when the inventory currently holds the items. Action objectives use stored progress.
     * Any other requirement kind never counts as done.
     */
    private static boolean isObjectiveComplete(ServerPlayer player, TaskSlotRuntime runtime, TaskRequirement requirement, int index)
    {
        if (requirement.isInventoryRequirement())
        {
            return requirement.deliveryMode() == TaskRequirement.DeliveryMode.DEPOSIT
                    ? runtime.objectiveProgress(index) >= requirement.count()
                    : TaskInventoryHelper.hasRequirement(player, requirement);
        }
        return requirement.isActionRequirement()
                && runtime.objectiveProgress(index) >= requirement.count();
    }

    private static void claimRewardChoice(ServerPlayer player, CompoundTag data)
    {
        int slotIndex = data.getInt("slot");
        PlayerTaskBoard board = loadBoard(player);
        // getInt reads a missing slot key as 0, so a request without a slot still targets slot 0
        // once it passes this check.
        if (!validSlot(slotIndex))
        {
            sendState(player, board, "screen.tidalcommission.reward_choice_invalid", "");
            return;
        }
        TaskSlotRuntime runtime = board.slot(slotIndex);
        TaskDefinition definition = runtime.definition();
        if (runtime.state() != TaskSlotState.REWARD_PENDING
                || definition == null
                || definition.rewardOptions().isEmpty())
        {
            sendState(player, board, "screen.tidalcommission.reward_choice_invalid", "");
            return;
        }
        // A LinkedHashSet drops duplicates and keeps the order given, and out-of-range indexes are
        // skipped. With three options, the array 0, 0, 2, 5 yields choices 0 and 2, and that count
        // must equal rewardChoiceCount exactly.
        LinkedHashSet<Integer> choices = new LinkedHashSet<>();
        for (int choice : data.getIntArray("choices"))
        {
            if (choice >= 0 && choice < definition.rewardOptions().size())
            {
                choices.add(choice);
            }
        }
        if (choices.size() != definition.rewardChoiceCount())
        {
            sendState(player, board, "screen.tidalcommission.reward_choice_count",
                    String.valueOf(definition.rewardChoiceCount()));
            return;
        }
        // The definition's fixed rewards are always granted alongside the chosen options; the
        // gray-source bundle is never used on this path.
        grantFixedRewards(player, definition);
        for (int choice : choices)
        {
            TaskRewardOption option = definition.rewardOptions().get(choice);
            for (TaskReward reward : option.rewards())
            {
                TaskInventoryHelper.giveReward(player, reward);
            }
        }
        // false is passed because only ordinary tasks reach REWARD_PENDING; player commissions
        // finish inside submitTask.
        finishCompletion(player, board, runtime, definition, false);
    }

    /**
     * Gray-source tasks ignore the definition's own rewards and draw a random bundle for the
     * slot's opened tier, at least 1. A null bundle gives nothing. Every other source gets the
     * definition's fixed rewards.
     */
    private static void grantAutomaticRewards(ServerPlayer player, TaskSlotRuntime runtime, TaskDefinition definition)
    {
        if (definition.source().isGray())
        {
            GrayRewardConfig.RewardBundle rewardBundle = GrayRewardConfig.get()
                    .randomBundleForTier(Math.max(1, runtime.openedTier()), player.getRandom());
            if (rewardBundle != null)
            {
                TaskInventoryHelper.giveReward(player, rewardBundle.primary());
                for (TaskReward extraReward : rewardBundle.extras())
                {
                    TaskInventoryHelper.giveReward(player, extraReward);
                }
            }
            return;
        }
        grantFixedRewards(player, definition);
    }

    /**
     * A null primary reward is skipped, and the extras are given in list order.
     */
    private static void grantFixedRewards(ServerPlayer player, TaskDefinition definition)
    {
        if (definition.primaryReward() != null)
        {
            TaskInventoryHelper.giveReward(player, definition.primaryReward());
        }
        for (TaskReward reward : definition.extraRewards())
        {
            TaskInventoryHelper.giveReward(player, reward);
        }
    }

    /**
     * Player commissions are kept out of the completion history, so hasCompleted, which gates
     * follow-ups and task-line status, never sees them. They are still journaled and counted in
     * codex statistics.
     */
    private static void finishCompletion(ServerPlayer player, PlayerTaskBoard board, TaskSlotRuntime runtime, TaskDefinition definition, boolean playerCommission)
    {
        if (!playerCommission)
        {
            PlayerTaskHistory.recordCompletion(player, definition.id());
        }
        // Dropping the pending entry keeps a follow-up that was just completed from being placed
        // on the board again.
        board.removePendingFollowup(definition.id());
        PlayerTaskHistory.recordJournal(player, definition, PlayerTaskHistory.JournalResult.SUCCESS);
        CommissionCodexStats.recordCompletion(player, playerCommission);
        OnboardingTasks.markCommissionCompleted(player);

        // The slot enters cooldown first, which also saves the board. Follow-ups unlocked by this
        // completion may then fill other free standard slots, which needs a second save. The
        // cooldown length is formatted into the message.
        long cooldownMillis = enterCompletionCooldown(player, board, runtime, Math.max(1, runtime.openedTier()));
        if (refreshImmediateFollowups(player, board, player.level().getGameTime(), CommissionConfig.get().offerRotation()))
        {
            saveBoard(player, board);
        }
        sendState(player, board, "screen.tidalcommission.cooldown_entered", formatRemainingMillis(cooldownMillis));
    }

    /**
     * Timers are refreshed before a target is chosen, so slots whose wait has already ended are
     * not picked. The token needs a physical board in the inventory or curios whatever the access
     * mode.
     */
    public static void useDispatchToken(ServerPlayer player, ItemStack stack)
    {
        PlayerTaskBoard board = loadBoard(player);
        if (refreshTimedSlots(player, board))
        {
            saveBoard(player, board);
        }

        if (!hasCommissionBoard(player))
        {
            player.displayClientMessage(Component.translatable("item.tidalcommission.dispatch_token.no_board"), true);
            return;
        }

        // Clear the penalty or cooldown slot with the most time left.
        int bestIndex = -1;
        long bestRemainingMillis = -1L;
        long now = System.currentTimeMillis();
        for (int i = 0; i < PlayerTaskBoard.SLOT_COUNT; i++)
        {
            TaskSlotRuntime runtime = board.slot(i);
            if (runtime.state() != TaskSlotState.PENALTY && runtime.state() != TaskSlotState.COOLDOWN)
            {
                continue;
            }

            // Remaining time is clamped at 0, and the check below rules out a best value of 0.
            long remainingMillis = Math.max(0L, runtime.penaltyUntilEpochMillis() - now);
            if (remainingMillis > bestRemainingMillis)
            {
                bestIndex = i;
                bestRemainingMillis = remainingMillis;
            }
        }

        // bestIndex stays -1 when no slot is in penalty or cooldown. A best value of 0 means every
        // such slot has already run out.
        if (bestIndex < 0 || bestRemainingMillis <= 0L)
        {
            player.displayClientMessage(Component.translatable("item.tidalcommission.dispatch_token.no_target"), true);
            return;
        }

        board.slot(bestIndex).resetToFaceDown();
        // Configured seconds are multiplied by 20 to get ticks for the item cooldown; 0 or less
        // sets no cooldown.
        int itemCooldownSeconds = CommissionConfig.get().items().dispatchToken().useCooldownSeconds();
        if (itemCooldownSeconds > 0)
        {
            player.getCooldowns().addCooldown(stack.getItem(), itemCooldownSeconds * 20);
        }
        // Outside creative one token is used up, and the inventory and open menu are marked
        // changed so the client sees the new count.
        if (!player.isCreative())
        {
            stack.shrink(1);
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        }
        saveBoard(player, board);
        sendState(player, board, "item.tidalcommission.dispatch_token.success", "");
    }

    /**
     * Runs after every player tick but works only when tickCount is a multiple of 20, about once
     * per second. The board is saved and sent only when timers or biome visits changed something.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player))
        {
            return;
        }

        if (player.tickCount % 20 != 0)
        {
            return;
        }

        PlayerTaskBoard board = loadBoard(player);
        boolean changed = refreshTimedSlots(player, board);
        changed |= updateVisitObjectives(player, board);
        if (changed)
        {
            saveBoard(player, board);
            sendState(player, board, "", "");
        }
    }

    public static void recordEntityKill(ServerPlayer player, EntityType<?> entityType)
    {
        // Entities with no registry key are ignored. The key string, such as minecraft:zombie, is
        // matched against kill_entity targets.
        ResourceLocation entityKey = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        if (entityKey == null)
        {
            return;
        }
        recordObjectiveProgress(player, "kill_entity", entityKey.toString(), 1);
    }

    /**
     * Adds progress to each matching objective of each in-progress slot. The type compares
     * case-insensitively, the target exactly. The sum is taken as a long and capped at the count,
     * so with count 10, progress 8 and amount 5 the result is 10, and a huge amount cannot
     * overflow the int.
     */
    public static void recordObjectiveProgress(ServerPlayer player, String type, String target, int amount)
    {
        if (player == null || type == null || target == null || amount <= 0)
        {
            return;
        }

        PlayerTaskBoard board = loadBoard(player);
        boolean changed = false;
        for (TaskSlotRuntime runtime : board.slots())
        {
            TaskDefinition definition = runtime.definition();
            if (runtime.state() != TaskSlotState.IN_PROGRESS || definition == null)
            {
                continue;
            }
            // Satisfaction is checked before and after the update, so the completion toast fires
            // only when the task first becomes satisfied.
            boolean wasSatisfied = isAutomaticallySatisfied(player, runtime);
            List<TaskRequirement> requirements = definition.requirements();
            for (int i = 0; i < requirements.size(); i++)
            {
                TaskRequirement requirement = requirements.get(i);
                if (type.equalsIgnoreCase(requirement.type())
                        && target.equals(requirement.target())
                        && runtime.objectiveProgress(i) < requirement.count())
                {
                    long next = (long) runtime.objectiveProgress(i) + amount;
                    runtime.setObjectiveProgress(i, (int) Math.min(requirement.count(), next));
                    changed = true;
                }
            }
            if (!wasSatisfied && isAutomaticallySatisfied(player, runtime))
            {
                sendCompletionToast(player, definition);
            }
        }
        if (changed)
        {
            saveBoard(player, board);
            sendState(player, board, "", "");
        }
    }

    /**
     * Refreshes timers and sends the board with no message; handlers call it after changes made
     * elsewhere.
     */
    public static void sendCurrentState(ServerPlayer player)
    {
        PlayerTaskBoard board = loadBoard(player);
        if (refreshTimedSlots(player, board))
        {
            saveBoard(player, board);
        }
        sendState(player, board, "", "");
    }

    /**
     * Reveals a face-down slot at a paid tier from 1 to 3. The cost is checked up front but taken
     * only after a definition has been found, so a failed draw costs nothing.
     */
    private static void openSlot(ServerPlayer player, OpenSlotPayload payload)
    {
        PlayerTaskBoard board = loadBoard(player);
        if (refreshTimedSlots(player, board))
        {
            saveBoard(player, board);
        }
        PlayerCommissionSavedData playerCommissions = PlayerCommissionSavedData.get(player.server);
        playerCommissions.expireOpenCommissions(player.server);

        // Access is checked after the refresh, so timers still advance for a player without
        // access.
        if (!hasBoardAccess(player))
        {
            sendState(player, board, "item.tidalcommission.dispatch_token.no_board", "");
            return;
        }

        if (!validSlot(payload.slotIndex())
                || payload.tier() < 1
                || payload.tier() > 3)
        {
            sendState(player, board, "screen.tidalcommission.no_task", "");
            return;
        }

        TaskSlotRuntime runtime = board.slot(payload.slotIndex());
        // A slot that is not face down gets a plain state resend, which corrects a client showing
        // stale state.
        if (runtime.state() != TaskSlotState.FACE_DOWN)
        {
            sendState(player, board, "", "");
            return;
        }

        // On a directed slot the tier's cost is raised by that slot's multiplier; see
        // openCostForSlot.
        OpenCostConfig.OpenCostEntry openCost = openCostForSlot(payload.slotIndex(), payload.tier());
        Item cost = openCost.resolveItem();
        int costCount = openCost.count();
        if (!player.isCreative() && !TaskInventoryHelper.hasItem(player, cost, costCount))
        {
            sendState(player, board, "screen.tidalcommission.not_enough", openCost.displayName());
            return;
        }

        // Ids excluded from the draw: tasks that history marks ineligible, follow-ups waiting for
        // a slot, and tasks face up, in progress or reward pending in any other slot. This keeps
        // one task from sitting in two slots.
        Set<String> ineligibleTaskIds = new HashSet<>();
        ineligibleTaskIds.addAll(PlayerTaskHistory.ineligibleIds(player, TaskDefinitionRepository.all()));
        ineligibleTaskIds.addAll(board.pendingFollowups());
        for (int i = 0; i < PlayerTaskBoard.SLOT_COUNT; i++)
        {
            if (i == payload.slotIndex())
            {
                continue;
            }
            TaskSlotRuntime otherRuntime = board.slot(i);
            if ((otherRuntime.state() == TaskSlotState.FACE_UP
                    || otherRuntime.state() == TaskSlotState.IN_PROGRESS
                    || otherRuntime.state() == TaskSlotState.REWARD_PENDING)
                    && otherRuntime.definition() != null)
            {
                ineligibleTaskIds.add(otherRuntime.definition().id());
            }
        }

        // Directed slots fall back to the first enabled source when the requested one is unusable.
        SourceConfig.DirectedSlot directed = SourceConfig.get().directedSlotForIndex(payload.slotIndex());
        SourceConfig.SourceDefinition selectedSource = SourceConfig.get().byId(payload.sourceId());
        if (directed != null && (selectedSource == null || !selectedSource.enabled()))
        {
            selectedSource = SourceConfig.get().enabledSources().isEmpty()
                    ? null : SourceConfig.get().enabledSources().getFirst();
        }
        // Without a usable source the draw falls back to OFFICIAL. Undirected slots call
        // randomForTier without any source and pass a null source to the player-commission lookup.
        TaskSource source = selectedSource == null ? TaskSource.OFFICIAL : selectedSource.source();
        Set<String> stages = PlayerStageSavedData.get(player.server).stages(player);
        TaskDefinition definition = directed == null
                ? TaskDefinitionRepository.randomForTier(payload.tier(), runtime.lastTaskId(),
                        ineligibleTaskIds, stages)
                : TaskDefinitionRepository.randomForTierAndSource(payload.tier(), source,
                        runtime.lastTaskId(), ineligibleTaskIds, stages);
        List<TaskDefinition> playerCommissionDefinitions = playerCommissions.openDefinitionsFor(
                player, payload.tier(), directed == null ? null : source, ineligibleTaskIds);
        // Player commissions compete with the drawn task by weight; a null result means neither
        // pool had anything for this tier.
        definition = chooseOpenedDefinition(player, definition, playerCommissionDefinitions);
        if (definition == null)
        {
            sendState(player, board, "screen.tidalcommission.no_task", "");
            return;
        }

        if (!player.isCreative())
        {
            TaskInventoryHelper.consumeItem(player, cost, costCount);
        }

        runtime.setDefinition(definition);
        runtime.setLastTaskId(definition.id());
        runtime.setOpenedTier(payload.tier());
        runtime.setState(TaskSlotState.FACE_UP);
        // The offer's accept deadline is counted in game ticks from now.
        runtime.setDeadlineGameTime(offerDeadlineGameTime(player.level().getGameTime()));
        runtime.setPenaltyUntilEpochMillis(0L);
        runtime.setLowTimeWarned(false);
        saveBoard(player, board);
        sendState(player, board, "screen.tidalcommission.open_success", String.valueOf(payload.tier()));
    }

    private static void acceptTask(ServerPlayer player, int slotIndex)
    {
        PlayerTaskBoard board = loadBoard(player);
        // offerExpired is computed before refreshTimedSlots, because the refresh would move an
        // overdue offer off FACE_UP and the player would then only get the generic no-task
        // message.
        boolean offerExpired = validSlot(slotIndex)
                && board.slot(slotIndex).state() == TaskSlotState.FACE_UP
                && board.slot(slotIndex).deadlineGameTime() > 0L
                && player.level().getGameTime() >= board.slot(slotIndex).deadlineGameTime();
        if (refreshTimedSlots(player, board))
        {
            saveBoard(player, board);
        }

        if (offerExpired)
        {
            sendState(player, board, "screen.tidalcommission.offer_expired", "");
            return;
        }

        if (!validSlot(slotIndex))
        {
            sendState(player, board, "screen.tidalcommission.no_task", "");
            return;
        }

        TaskSlotRuntime runtime = board.slot(slotIndex);
        TaskDefinition definition = runtime.definition();
        if (runtime.state() != TaskSlotState.FACE_UP || definition == null)
        {
            sendState(player, board, "screen.tidalcommission.no_task", "");
            return;
        }

        PlayerCommissionSavedData playerCommissions = PlayerCommissionSavedData.get(player.server);
        // The result tells whether the id is a player commission at all; only a refused player
        // commission stops here.
        PlayerCommissionSavedData.AcceptResult playerCommissionAccept = playerCommissions.accept(player, definition.id());
        if (playerCommissionAccept.playerCommission() && !playerCommissionAccept.accepted())
        {
            sendState(player, board, playerCommissionAccept.messageKey(), "");
            return;
        }

        // Player commissions are accepted without cost. For other tasks outside creative, a
        // guarantee voucher, if present, is spent in place of both accept costs. Both costs are
        // checked before either is taken, so the player is never charged only one.
        String messageKey = player.isCreative() ? "screen.tidalcommission.accepted" : "";
        if (playerCommissionAccept.playerCommission())
        {
            messageKey = "screen.tidalcommission.accepted";
        }
        else if (!player.isCreative())
        {
            if (TaskInventoryHelper.hasItem(player, ModItems.GUARANTEE_VOUCHER.get(), 1))
            {
                TaskInventoryHelper.consumeItem(player, ModItems.GUARANTEE_VOUCHER.get(), 1);
                messageKey = "screen.tidalcommission.accepted_with_voucher";
            }
            else
            {
                if (!TaskInventoryHelper.hasCost(player, definition.primaryAcceptCost())
                        || !TaskInventoryHelper.hasCost(player, definition.extraAcceptCost()))
                {
                    sendState(player, board, "screen.tidalcommission.accept_cost_missing", "");
                    return;
                }
                TaskInventoryHelper.consumeCost(player, definition.primaryAcceptCost());
                TaskInventoryHelper.consumeCost(player, definition.extraAcceptCost());
                messageKey = "screen.tidalcommission.accepted";
            }
        }
        // Acceptance starts the completion deadline now and clears progress, so nothing done while
        // the offer was face up counts.
        runtime.setState(TaskSlotState.IN_PROGRESS);
        runtime.setDeadlineGameTime(completionDeadlineGameTime(player, definition));
        runtime.setLowTimeWarned(false);
        runtime.resetObjectiveProgress();
        saveBoard(player, board);
        sendState(player, board, messageKey, "");
        // Once a player commission's acceptances are full, other online players' face-up copies of
        // it move to cooldown.
        if (playerCommissionAccept.playerCommission() && playerCommissions.isAcceptsFull(definition.id()))
        {
            invalidateUnavailablePlayerCommissionForOnlinePlayers(player, definition.id());
        }
    }

    /**
     * Face-up offers and in-progress tasks can both be abandoned, and both cost the tier's abandon
     * penalty. Only in-progress ones are journaled and release their player-commission acceptance.
     */
    private static void abandonTask(ServerPlayer player, int slotIndex)
    {
        PlayerTaskBoard board = loadBoard(player);
        if (refreshTimedSlots(player, board))
        {
            saveBoard(player, board);
        }

        if (!validSlot(slotIndex))
        {
            sendState(player, board, "screen.tidalcommission.no_task", "");
            return;
        }

        TaskSlotRuntime runtime = board.slot(slotIndex);
        if (runtime.state() != TaskSlotState.FACE_UP
                && runtime.state() != TaskSlotState.IN_PROGRESS)
        {
            sendState(player, board, "screen.tidalcommission.no_task", "");
            return;
        }

        int tier = Math.max(1, runtime.openedTier());
        if (runtime.state() == TaskSlotState.IN_PROGRESS && runtime.definition() != null)
        {
            PlayerTaskHistory.recordJournal(player, runtime.definition(), PlayerTaskHistory.JournalResult.ABANDONED);
            PlayerCommissionSavedData.get(player.server).releaseAcceptance(player, runtime.definition().id());
        }
        long penaltyMillis = PenaltyConfig.get().abandonPenaltyMillis(tier);
        // Resetting first clears the definition and progress; the slot then holds only a penalty
        // end time.
        runtime.resetToFaceDown();
        runtime.setState(TaskSlotState.PENALTY);
        runtime.setPenaltyUntilEpochMillis(System.currentTimeMillis() + penaltyMillis);
        saveBoard(player, board);
        sendState(player, board, "screen.tidalcommission.penalty_entered", formatRemainingMillis(penaltyMillis));
    }

    /**
     * Moves each slot through at most one transition per call, using continue, in this order: an
     * in-progress task whose player commission closed goes to cooldown; a finished penalty or
     * cooldown returns to face down; a face-up offer gets a deadline or expires; an overdue
     * in-progress task goes to penalty. Follow-ups and automatic offers run after the loop.
     */
    private static boolean refreshTimedSlots(ServerPlayer player, PlayerTaskBoard board)
    {
        boolean changed = false;
        PlayerCommissionSavedData playerCommissions = PlayerCommissionSavedData.get(player.server);
        playerCommissions.expireOpenCommissions(player.server);
        long now = System.currentTimeMillis();
        long gameTime = player.level().getGameTime();
        OfferRotationRules rotation = CommissionConfig.get().offerRotation();
        for (int i = 0; i < PlayerTaskBoard.SLOT_COUNT; i++)
        {
            TaskSlotRuntime runtime = board.slot(i);
            if (runtime.state() == TaskSlotState.IN_PROGRESS
                    && runtime.definition() != null
                    && playerCommissions.isClosedPlayerCommission(runtime.definition().id()))
            {
                PlayerTaskHistory.recordJournal(player, runtime.definition(), PlayerTaskHistory.JournalResult.FAILURE);
                enterCompletionCooldown(player, board, runtime, Math.max(1, runtime.openedTier()));
                changed = true;
                continue;
            }
            // A penalty or cooldown timestamp of 0 is skipped, so such a slot stays as it is until
            // something else resets it.
            if ((runtime.state() == TaskSlotState.PENALTY
                    || runtime.state() == TaskSlotState.COOLDOWN)
                    && runtime.penaltyUntilEpochMillis() > 0L
                    && now >= runtime.penaltyUntilEpochMillis())
            {
                runtime.resetToFaceDown();
                changed = true;
                continue;
            }
            if (runtime.state() == TaskSlotState.FACE_UP && runtime.definition() != null)
            {
                long acceptDeadlineTicks = rotation.acceptDeadlineTicks();
                // An offer saved without a deadline gets one when the rule is positive. It then
                // waits at least until the next pass before it can expire.
                if (runtime.deadlineGameTime() <= 0L && acceptDeadlineTicks > 0L)
                {
                    runtime.setDeadlineGameTime(gameTime + acceptDeadlineTicks);
                    changed = true;
                    continue;
                }
                if (runtime.deadlineGameTime() > 0L && gameTime >= runtime.deadlineGameTime())
                {
                    // With a cooldown of 0 or less, the expired offer goes straight back to face
                    // down.
                    long cooldownMillis = rotation.expiredOfferCooldownMillis();
                    runtime.resetToFaceDown();
                    if (cooldownMillis > 0L)
                    {
                        runtime.setState(TaskSlotState.COOLDOWN);
                        runtime.setPenaltyUntilEpochMillis(now + cooldownMillis);
                    }
                    changed = true;
                    continue;
                }
            }
            // Deadline 0 marks a task with no time limit, so it never expires here.
            if (runtime.state() == TaskSlotState.IN_PROGRESS
                    && runtime.deadlineGameTime() > 0L
                    && gameTime >= runtime.deadlineGameTime())
            {
                int tier = Math.max(1, runtime.openedTier());
                long penaltyMillis = PenaltyConfig.get().expiredPenaltyMillis(tier);
                if (runtime.definition() != null)
                {
                    PlayerTaskHistory.recordJournal(player, runtime.definition(), PlayerTaskHistory.JournalResult.FAILURE);
                    playerCommissions.releaseAcceptance(player, runtime.definition().id());
                }
                runtime.resetToFaceDown();
                runtime.setState(TaskSlotState.PENALTY);
                runtime.setPenaltyUntilEpochMillis(now + penaltyMillis);
                changed = true;
            }
        }
        // Follow-ups run before automatic offers, so they get the first pick of free undirected
        // slots.
        changed |= refreshImmediateFollowups(player, board, gameTime, rotation);
        changed |= refreshAutomaticOffers(player, board, gameTime, rotation);
        return changed;
    }

    /**
     * Keeps two id collections on the board: unlockedFollowups, which stops an id from being
     * queued again, and pendingFollowups, which wait for a slot. An immediate-unlock task with
     * prerequisites is queued once all of them are completed. Ids no longer valid are forgotten.
     * Pending ids are then placed face up in free standard slots while slots remain.
     */
    private static boolean refreshImmediateFollowups(
            ServerPlayer player,
            PlayerTaskBoard board,
            long gameTime,
            OfferRotationRules rotation)
    {
        boolean changed = false;
        Set<String> validFollowupIds = new LinkedHashSet<>();
        for (TaskDefinition definition : TaskDefinitionRepository.all())
        {
            if (definition.unlockMode() != TaskUnlockMode.IMMEDIATE
                    || definition.prerequisites().isEmpty())
            {
                continue;
            }
            validFollowupIds.add(definition.id());
            // Completed or already unlocked follow-ups are not queued again.
            if (PlayerTaskHistory.hasCompleted(player, definition.id())
                    || board.unlockedFollowups().contains(definition.id()))
            {
                continue;
            }

            boolean allPrerequisitesMet = definition.prerequisites().stream()
                    .allMatch(prerequisite -> PlayerTaskHistory.hasCompleted(player, prerequisite));
            if (allPrerequisitesMet && board.queueFollowup(definition.id()))
            {
                changed = true;
            }
        }

        for (String unlockedId : board.unlockedFollowups())
        {
            // Ids that are no longer defined as immediate follow-ups with prerequisites are
            // forgotten.
            if (!validFollowupIds.contains(unlockedId) && board.forgetFollowup(unlockedId))
            {
                changed = true;
            }
        }

        Set<String> activeIds = activeTaskIds(board);
        Set<String> stages = PlayerStageSavedData.get(player.server).stages(player);
        for (String pendingId : board.pendingFollowups())
        {
            TaskDefinition definition = TaskDefinitionRepository.byId(pendingId);
            // A pending id whose definition is gone or has changed unlock mode is forgotten rather
            // than placed.
            if (definition == null
                    || definition.unlockMode() != TaskUnlockMode.IMMEDIATE
                    || definition.prerequisites().isEmpty())
            {
                changed |= board.forgetFollowup(pendingId);
                continue;
            }
            // A pending follow-up completed some other way is only removed from the pending list.
            if (PlayerTaskHistory.hasCompleted(player, pendingId))
            {
                changed |= board.removePendingFollowup(pendingId);
                continue;
            }
            // A pending follow-up already on the board, ineligible, or barred by stage rules stays
            // queued for a later pass.
            if (activeIds.contains(pendingId)
                    || !PlayerTaskHistory.isEligible(player, definition)
                    || !definition.stageRules().permits(stages))
            {
                continue;
            }
            // No free standard slot ends the loop; the remaining follow-ups wait for the next
            // refresh.
            int slotIndex = firstFreeStandardSlot(board);
            if (slotIndex < 0)
            {
                break;
            }
            TaskSlotRuntime runtime = board.slot(slotIndex);
            runtime.setDefinition(definition);
            runtime.setLastTaskId(definition.id());
            runtime.setOpenedTier(definition.tier());
            runtime.setState(TaskSlotState.FACE_UP);
            // An accept deadline of 0 or less gives the follow-up offer no time limit.
            runtime.setDeadlineGameTime(rotation.acceptDeadlineTicks() <= 0L
                    ? 0L : gameTime + rotation.acceptDeadlineTicks());
            runtime.setPenaltyUntilEpochMillis(0L);
            runtime.setLowTimeWarned(false);
            runtime.resetObjectiveProgress();
            board.removePendingFollowup(pendingId);
            // Adding the id stops the same task from being placed again later in this pass.
            activeIds.add(pendingId);
            PacketDistributor.sendToPlayer(player,
                    new CommissionOfferAvailablePayload(definition.briefDescription()));
            changed = true;
        }
        return changed;
    }

    /**
     * Returns the first face-down slot that is not directed, or -1 when there is none; follow-ups
     * and automatic offers never use directed slots.
     */
    private static int firstFreeStandardSlot(PlayerTaskBoard board)
    {
        for (int i = 0; i < PlayerTaskBoard.SLOT_COUNT; i++)
        {
            if (board.slot(i).state() == TaskSlotState.FACE_DOWN
                    && SourceConfig.get().directedSlotForIndex(i) == null)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ids visible or active on the board, without the slot exclusion that
     * activeAndIneligibleTaskIds applies.
     */
    private static Set<String> activeTaskIds(PlayerTaskBoard board)
    {
        Set<String> ids = new HashSet<>();
        for (TaskSlotRuntime runtime : board.slots())
        {
            if ((runtime.state() == TaskSlotState.FACE_UP
                    || runtime.state() == TaskSlotState.IN_PROGRESS
                    || runtime.state() == TaskSlotState.REWARD_PENDING)
                    && runtime.definition() != null)
            {
                ids.add(runtime.definition().id());
            }
        }
        return ids;
    }

    /**
     * Every interval ticks, reveals up to autoRevealCount offers in undirected face-down slots. A
     * disabled rule or non-positive interval clears the schedule. The first call after enabling
     * only schedules, so nothing is revealed before one full interval. Example: interval 1200 at
     * game time 5000 schedules 6200; at 6200 offers are revealed and the next reveal is set for
     * 7400.
     */
    private static boolean refreshAutomaticOffers(
            ServerPlayer player,
            PlayerTaskBoard board,
            long gameTime,
            OfferRotationRules rotation)
    {
        long interval = rotation.autoRevealIntervalTicks();
        if (!rotation.enabled() || interval <= 0L)
        {
            if (board.nextAutoRevealGameTime() != 0L)
            {
                board.setNextAutoRevealGameTime(0L);
                return true;
            }
            return false;
        }
        if (board.nextAutoRevealGameTime() <= 0L)
        {
            board.setNextAutoRevealGameTime(gameTime + interval);
            return true;
        }
        if (gameTime < board.nextAutoRevealGameTime())
        {
            return false;
        }

        int revealed = 0;
        for (int slot = 0; slot < PlayerTaskBoard.SLOT_COUNT && revealed < rotation.autoRevealCount(); slot++)
        {
            TaskSlotRuntime runtime = board.slot(slot);
            if (runtime.state() != TaskSlotState.FACE_DOWN
                    || SourceConfig.get().directedSlotForIndex(slot) != null)
            {
                continue;
            }
            if (revealAutomaticOffer(player, board, slot, gameTime, rotation.acceptDeadlineTicks()))
            {
                revealed++;
            }
        }
        // The next reveal is scheduled whether or not anything was revealed, so an empty task pool
        // waits a full interval before it tries again.
        board.setNextAutoRevealGameTime(gameTime + interval);
        return true;
    }

    /**
     * Fills one slot with a free offer, with no cost taken, and sends the player a notice. It
     * returns false when no tier yields a definition.
     */
    private static boolean revealAutomaticOffer(
            ServerPlayer player,
            PlayerTaskBoard board,
            int slotIndex,
            long gameTime,
            long acceptDeadlineTicks)
    {
        TaskSlotRuntime runtime = board.slot(slotIndex);
        // Computed once for all three tiers. It leaves out the slot being filled, so that slot's
        // previous task is avoided only through lastTaskId.
        Set<String> excluded = activeAndIneligibleTaskIds(player, board, slotIndex);
        Set<String> stages = PlayerStageSavedData.get(player.server).stages(player);
        // Start at a random tier and try each tier once.
        int firstTier = 1 + player.getRandom().nextInt(3);
        for (int attempt = 0; attempt < 3; attempt++)
        {
            // With a first tier of 2, the attempts are tiers 2, 3 and 1; the first tier that
            // yields a definition wins.
            int tier = ((firstTier - 1 + attempt) % 3) + 1;
            TaskDefinition definition = TaskDefinitionRepository.randomForTier(
                    tier, runtime.lastTaskId(), excluded, stages);
            List<TaskDefinition> playerCommissionDefinitions = PlayerCommissionSavedData.get(player.server)
                    .openDefinitionsFor(player, tier, null, excluded);
            definition = chooseOpenedDefinition(player, definition, playerCommissionDefinitions);
            if (definition == null)
            {
                continue;
            }
            runtime.setDefinition(definition);
            runtime.setLastTaskId(definition.id());
            runtime.setOpenedTier(tier);
            runtime.setState(TaskSlotState.FACE_UP);
            runtime.setDeadlineGameTime(acceptDeadlineTicks <= 0L ? 0L : gameTime + acceptDeadlineTicks);
            runtime.setPenaltyUntilEpochMillis(0L);
            runtime.setLowTimeWarned(false);
            runtime.resetObjectiveProgress();
            PacketDistributor.sendToPlayer(player,
                    new CommissionOfferAvailablePayload(definition.briefDescription()));
            return true;
        }
        return false;
    }

    /**
     * Same exclusion set that openSlot builds inline: ineligible and pending follow-up ids, plus
     * tasks face up, in progress or reward pending in other slots.
     */
    private static Set<String> activeAndIneligibleTaskIds(
            ServerPlayer player,
            PlayerTaskBoard board,
            int openingSlot)
    {
        Set<String> ids = new HashSet<>(
                PlayerTaskHistory.ineligibleIds(player, TaskDefinitionRepository.all()));
        ids.addAll(board.pendingFollowups());
        for (int i = 0; i < PlayerTaskBoard.SLOT_COUNT; i++)
        {
            if (i == openingSlot)
            {
                continue;
            }
            TaskSlotRuntime runtime = board.slot(i);
            if ((runtime.state() == TaskSlotState.FACE_UP
                    || runtime.state() == TaskSlotState.IN_PROGRESS
                    || runtime.state() == TaskSlotState.REWARD_PENDING)
                    && runtime.definition() != null)
            {
                ids.add(runtime.definition().id());
            }
        }
        return ids;
    }

    /**
     * With an accept deadline setting of 0, the deadline is the current game time.
     */
    private static long offerDeadlineGameTime(long gameTime)
    {
        return gameTime + CommissionConfig.get().offerRotation().acceptDeadlineTicks();
    }

    /**
     * duration only switches the limit on or off. The length itself comes from the timing config
     * for the definition's own tier, not the slot's opened tier.
     */
    private static long completionDeadlineGameTime(ServerPlayer player, TaskDefinition definition)
    {
        if (definition.duration() <= 0D)
        {
            return 0L;
        }
        return player.level().getGameTime() + PenaltyConfig.get().taskDurationTicks(definition.tier());
    }

    /**
     * A single visit completes a visit_biome objective outright by setting its progress to the
     * full count. A biome holder with no registry key skips the whole check.
     */
    private static boolean updateVisitObjectives(ServerPlayer player, PlayerTaskBoard board)
    {
        Holder<Biome> currentBiomeHolder = player.level().getBiome(player.blockPosition());
        ResourceLocation currentBiome = currentBiomeHolder.unwrapKey()
                .map(ResourceKey::location).orElse(null);
        if (currentBiome == null)
        {
            return false;
        }
        boolean changed = false;
        for (TaskSlotRuntime runtime : board.slots())
        {
            TaskDefinition definition = runtime.definition();
            if (runtime.state() != TaskSlotState.IN_PROGRESS || definition == null)
            {
                continue;
            }

            boolean wasSatisfied = isAutomaticallySatisfied(player, runtime);
            List<TaskRequirement> requirements = definition.requirements();
            for (int i = 0; i < requirements.size(); i++)
            {
                TaskRequirement requirement = requirements.get(i);
                boolean matchesBiome = biomeTargetMatches(currentBiomeHolder, currentBiome, requirement.target());
                if ("visit_biome".equalsIgnoreCase(requirement.type())
                        && matchesBiome
                        && runtime.objectiveProgress(i) < requirement.count())
                {
                    runtime.setObjectiveProgress(i, requirement.count());
                    changed = true;
                }
            }
            if (!wasSatisfied && isAutomaticallySatisfied(player, runtime))
            {
                sendCompletionToast(player, definition);
            }
        }
        return changed;
    }

    /**
     * A task counts as finishing on its own only if it has at least one action objective and the
     * objective rules pass. A task made only of item objectives never triggers the toast this
     * drives.
     */
    private static boolean isAutomaticallySatisfied(ServerPlayer player, TaskSlotRuntime runtime)
    {
        TaskDefinition definition = runtime.definition();
        if (definition == null)
        {
            return false;
        }

        List<TaskRequirement> requirements = definition.requirements();
        boolean hasAutomaticObjective = false;
        int completed = 0;
        for (int i = 0; i < requirements.size(); i++)
        {
            TaskRequirement requirement = requirements.get(i);
            hasAutomaticObjective |= requirement.isActionRequirement();
            if (isObjectiveComplete(player, runtime, requirement, i))
            {
                completed++;
            }
        }
        return hasAutomaticObjective
                && definition.objectiveRules().isSatisfied(completed, requirements.size());
    }

    private static void sendCompletionToast(ServerPlayer player, TaskDefinition definition)
    {
        PacketDistributor.sendToPlayer(player, new CommissionCompletedPayload(definition.briefDescription()));
    }

    private static boolean biomeTargetMatches(Holder<Biome> biome, ResourceLocation currentBiome, String rawTarget)
    {
        // Blank or unparsable targets never match.
        if (rawTarget == null || rawTarget.isBlank())
        {
            return false;
        }
        // A leading '#' names a biome tag instead of a single biome.
        boolean tag = rawTarget.startsWith("#");
        ResourceLocation target = ResourceLocation.tryParse(tag ? rawTarget.substring(1) : rawTarget);
        if (target == null)
        {
            return false;
        }
        // Example: #minecraft:is_ocean tests membership in the biome tag, while minecraft:plains
        // compares ids directly.
        return tag ? biome.is(TagKey.create(Registries.BIOME, target)) : currentBiome.equals(target);
    }

    /**
     * Always builds a new board, filled from NBT when the key exists, so each caller owns a
     * private copy and a player without saved data gets a default board.
     */
    private static PlayerTaskBoard loadBoard(ServerPlayer player)
    {
        PlayerTaskBoard board = new PlayerTaskBoard();
        CompoundTag persistentData = player.getPersistentData();
        if (persistentData.contains(BOARD_KEY))
        {
            TaskBoardNbt.read(persistentData.getCompound(BOARD_KEY), board);
        }
        return board;
    }

    /**
     * Overwrites the whole stored board tag with a fresh serialization.
     */
    private static void saveBoard(ServerPlayer player, PlayerTaskBoard board)
    {
        player.getPersistentData().put(BOARD_KEY, TaskBoardNbt.write(board));
    }

    /**
     * Replaces the stored board with a default one. The unlock flag, stored under its own key, is
     * not touched.
     */
    private static void resetBoard(ServerPlayer player, String messageKey)
    {
        PlayerTaskBoard board = new PlayerTaskBoard();
        saveBoard(player, board);
        sendState(player, board, messageKey, "");
    }

    /**
     * Every update sends the whole board and the client config. A null message key or argument
     * becomes an empty string.
     */
    private static void sendState(ServerPlayer player, PlayerTaskBoard board, String messageKey, String messageArg)
    {
        PacketDistributor.sendToPlayer(player, new BoardStatePayload(
                TaskBoardNbt.write(board),
                configTag(player),
                messageKey == null ? "" : messageKey,
                messageArg == null ? "" : messageArg));
    }

    /**
     * Builds one entry per task line with each task's brief and status. Ids with no definition are
     * skipped, so total counts only tasks that resolve.
     */
    private static CompoundTag taskLineStateTag(ServerPlayer player, PlayerTaskBoard board)
    {
        CompoundTag data = new CompoundTag();
        ListTag lines = new ListTag();
        Set<String> stages = PlayerStageSavedData.get(player.server).stages(player);
        for (TaskLineDefinition line : TaskLineRepository.all())
        {
            CompoundTag lineTag = new CompoundTag();
            lineTag.putString("title", line.title());
            lineTag.putString("description", line.description());
            lineTag.putString("icon", line.icon());
            ListTag tasks = new ListTag();
            int completed = 0;
            for (String taskId : line.taskIds())
            {
                TaskDefinition definition = TaskDefinitionRepository.byId(taskId);
                if (definition == null)
                {
                    continue;
                }
                String status = taskLineStatus(player, board, definition, stages);
                if ("completed".equals(status))
                {
                    completed++;
                }
                CompoundTag taskTag = new CompoundTag();
                taskTag.putString("brief", definition.briefDescription());
                taskTag.putString("status", status);
                tasks.add(taskTag);
            }
            lineTag.putInt("completed", completed);
            lineTag.putInt("total", tasks.size());
            lineTag.put("tasks", tasks);
            lines.add(lineTag);
        }
        data.put("lines", lines);
        return data;
    }

    /**
     * Precedence: completed first; then a slot holding the task gives in_progress for in-progress
     * or reward-pending and available for face up; then immediate_waiting for queued follow-ups;
     * then available or locked by eligibility and stages. A slot holding the task in any other
     * state falls through to the later checks.
     */
    private static String taskLineStatus(ServerPlayer player, PlayerTaskBoard board, TaskDefinition definition, Set<String> stages)
    {
        if (PlayerTaskHistory.hasCompleted(player, definition.id()))
        {
            return "completed";
        }
        for (TaskSlotRuntime runtime : board.slots())
        {
            if (runtime.definition() != null && runtime.definition().id().equals(definition.id()))
            {
                if (runtime.state() == TaskSlotState.IN_PROGRESS
                        || runtime.state() == TaskSlotState.REWARD_PENDING)
                {
                    return "in_progress";
                }
                if (runtime.state() == TaskSlotState.FACE_UP)
                {
                    return "available";
                }
            }
        }
        if (board.pendingFollowups().contains(definition.id()))
        {
            return "immediate_waiting";
        }
        return PlayerTaskHistory.isEligible(player, definition) && definition.stageRules().permits(stages)
                ? "available" : "locked";
    }

    /**
     * Mirrors the config the client screen needs: access options with the player's unlock flag,
     * directed slots, sources with null strings sent as empty, open costs per tier under the keys
     * 1 to 3, and the timing tables.
     */
    private static CompoundTag configTag(ServerPlayer player)
    {
        CompoundTag data = new CompoundTag();
        data.putBoolean("playerCommissionsEnabled", PlayerCommissionConfig.get().enabled());
        CommissionConfig.AccessRules access = CommissionConfig.get().access();
        data.putString("accessMode", access.mode().id());
        data.putBoolean("inventoryButton", access.inventoryButton());
        data.putBoolean("hotkeyEnabled", access.hotkey());
        data.putBoolean("playerCommandEnabled", access.playerCommand());
        data.putBoolean("portableAccessUnlocked",
                player.getPersistentData().getBoolean(ACCESS_UNLOCKED_KEY));
        SourceConfig.SourceSet sources = SourceConfig.get();
        ListTag directedSlots = new ListTag();
        for (SourceConfig.DirectedSlot directed : sources.directedSlots())
        {
            CompoundTag slotTag = new CompoundTag();
            slotTag.putBoolean("enabled", directed.enabled());
            slotTag.putInt("slot", directed.slot());
            slotTag.putDouble("costMultiplier", directed.costMultiplier());
            directedSlots.add(slotTag);
        }
        data.put("directedSlots", directedSlots);
        ListTag sourceTags = new ListTag();
        for (SourceConfig.SourceDefinition source : sources.sources())
        {
            CompoundTag sourceTag = new CompoundTag();
            sourceTag.putString("id", source.id());
            sourceTag.putString("displayName", source.displayName() == null ? "" : source.displayName());
            sourceTag.putString("translationKey", source.translationKey() == null ? "" : source.translationKey());
            sourceTag.putInt("weight", source.weight());
            sourceTag.putBoolean("enabled", source.enabled());
            sourceTag.putInt("color", source.color());
            sourceTag.putString("icon", source.icon() == null ? "" : source.icon());
            sourceTags.add(sourceTag);
        }
        data.put("sources", sourceTags);
        CompoundTag openCosts = new CompoundTag();
        OpenCostConfig.OpenCostSet costs = OpenCostConfig.get();
        for (int tier = 1; tier <= 3; tier++)
        {
            OpenCostConfig.OpenCostEntry cost = costs.costForTier(tier);
            CompoundTag costTag = new CompoundTag();
            costTag.putString("item", cost.itemId());
            costTag.putInt("count", cost.count());
            openCosts.put(String.valueOf(tier), costTag);
        }
        data.put("openCosts", openCosts);
        CompoundTag timing = new CompoundTag();
        PenaltyConfig.TimingRules timingRules = PenaltyConfig.get();
        timing.put("taskDurationDays", doubleMapTag(timingRules.taskDurationDays()));
        timing.put("abandonPenaltyDays", doubleMapTag(timingRules.abandonPenaltyDays()));
        timing.put("expiredPenaltyDays", doubleMapTag(timingRules.expiredPenaltyDays()));
        timing.put("completionCooldownDays", doubleMapTag(timingRules.completionCooldownDays()));
        data.put("timing", timing);
        return data;
    }

    /**
     * Always writes tiers 1 to 3, and a tier missing from the map is sent as 0.
     */
    private static CompoundTag doubleMapTag(Map<Integer, Double> values)
    {
        CompoundTag tag = new CompoundTag();
        for (int tier = 1; tier <= 3; tier++)
        {
            tag.putDouble(String.valueOf(tier), values.getOrDefault(tier, 0D));
        }
        return tag;
    }

    /**
     * Undirected slots pay the tier's base cost. Directed slots scale the count by their
     * multiplier, rounded up and never below the base: base 4 with multiplier 1.5 gives 6, while
     * multiplier 0.5 gives 2 and so stays at 4.
     */
    private static OpenCostConfig.OpenCostEntry openCostForSlot(int slotIndex, int tier)
    {
        OpenCostConfig.OpenCostEntry base = OpenCostConfig.get().costForTier(tier);
        SourceConfig.DirectedSlot directed = SourceConfig.get().directedSlotForIndex(slotIndex);
        if (directed == null)
        {
            return base;
        }
        int adjustedCount = Math.max(base.count(),
                (int) Math.ceil(base.count() * directed.costMultiplier()));
        return new OpenCostConfig.OpenCostEntry(base.itemId(), adjustedCount);
    }

    /**
     * Checks every slot the inventory container reports, then falls back to a board equipped
     * through the curios integration.
     */
    private static boolean hasCommissionBoard(ServerPlayer player)
    {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++)
        {
            if (inventory.getItem(i).is(ModItems.COMMISSION_BOARD.get()))
            {
                return true;
            }
        }
        return CuriosCompat.hasCommissionBoardEquipped(player);
    }

    /**
     * ALWAYS_AVAILABLE and EXTERNAL_ONLY grant access unconditionally. BOARD_REQUIRED needs a
     * board right now. UNLOCK_ONCE also accepts the sticky unlock flag.
     */
    public static boolean hasBoardAccess(ServerPlayer player)
    {
        return switch (CommissionConfig.get().access().mode())
        {
            case ALWAYS_AVAILABLE, EXTERNAL_ONLY -> true;
            case BOARD_REQUIRED -> hasCommissionBoard(player);
            case UNLOCK_ONCE ->
                    hasCommissionBoard(player)
                    || player.getPersistentData().getBoolean(ACCESS_UNLOCKED_KEY);
        };
    }

    /**
     * Picks between the static task and open player commissions; the static task has weight 1,
     * each player commission has the configured pick weight.
     */
    private static TaskDefinition chooseOpenedDefinition(ServerPlayer player, TaskDefinition staticDefinition, List<TaskDefinition> dynamicDefinitions)
    {
        if ((dynamicDefinitions == null || dynamicDefinitions.isEmpty()) && staticDefinition == null)
        {
            return null;
        }
        if (dynamicDefinitions == null || dynamicDefinitions.isEmpty())
        {
            return staticDefinition;
        }
        if (staticDefinition == null)
        {
            // With no static task, every player commission is equally likely whatever the
            // configured weight.
            return dynamicDefinitions.get(player.getRandom().nextInt(dynamicDefinitions.size()));
        }
        int dynamicWeight = PlayerCommissionConfig.get().playerCommissionPickWeight();
        // A weight of 0 or less means the static task always wins whenever one exists.
        if (dynamicWeight <= 0)
        {
            return staticDefinition;
        }
        // Example: two player commissions with weight 3 give a total of 7. Roll 0 picks the static
        // task, rolls 1 to 3 pick the first commission and rolls 4 to 6 the second.
        int totalWeight = 1 + dynamicDefinitions.size() * dynamicWeight;
        int roll = player.getRandom().nextInt(totalWeight);
        return roll == 0 ? staticDefinition : dynamicDefinitions.get((roll - 1) / dynamicWeight);
    }

    /**
     * Used for successful completions and for closed-commission failures alike. It saves the board
     * itself and returns the cooldown length for messages.
     */
    private static long enterCompletionCooldown(ServerPlayer player, PlayerTaskBoard board, TaskSlotRuntime runtime, int tier)
    {
        long cooldownMillis = PenaltyConfig.get().completionCooldownMillis(tier);
        runtime.resetToFaceDown();
        runtime.setState(TaskSlotState.COOLDOWN);
        runtime.setPenaltyUntilEpochMillis(System.currentTimeMillis() + cooldownMillis);
        saveBoard(player, board);
        return cooldownMillis;
    }

    /**
     * Loads each other online player's board and fails every in-progress copy of the task into
     * cooldown with a journal entry. enterCompletionCooldown saves those boards, and state is
     * resent only to players whose board changed.
     */
    private static void invalidateOpenPlayerCommissionForOnlinePlayers(ServerPlayer completer, String taskId)
    {
        for (ServerPlayer other : completer.server.getPlayerList().getPlayers())
        {
            if (other.getUUID().equals(completer.getUUID()))
            {
                continue;
            }
            PlayerTaskBoard otherBoard = loadBoard(other);
            boolean changed = false;
            for (TaskSlotRuntime otherRuntime : otherBoard.slots())
            {
                if (otherRuntime.definition() == null
                        || !taskId.equals(otherRuntime.definition().id()))
                {
                    continue;
                }
                if (otherRuntime.state() != TaskSlotState.IN_PROGRESS)
                {
                    continue;
                }
                PlayerTaskHistory.recordJournal(other, otherRuntime.definition(), PlayerTaskHistory.JournalResult.FAILURE);
                enterCompletionCooldown(other, otherBoard, otherRuntime, Math.max(1, otherRuntime.openedTier()));
                changed = true;
            }
            if (changed)
            {
                sendState(other, otherBoard, "screen.tidalcommission.player_commission.closed", "");
            }
        }
    }

    /**
     * Acts only on face-up offers; in-progress copies held by players who already accepted are
     * left alone.
     */
    private static void invalidateUnavailablePlayerCommissionForOnlinePlayers(ServerPlayer acceptedPlayer, String taskId)
    {
        for (ServerPlayer other : acceptedPlayer.server.getPlayerList().getPlayers())
        {
            if (other.getUUID().equals(acceptedPlayer.getUUID()))
            {
                continue;
            }
            PlayerTaskBoard otherBoard = loadBoard(other);
            boolean changed = false;
            for (TaskSlotRuntime otherRuntime : otherBoard.slots())
            {
                if (otherRuntime.definition() == null
                        || !taskId.equals(otherRuntime.definition().id())
                        || otherRuntime.state() != TaskSlotState.FACE_UP)
                {
                    continue;
                }
                enterCompletionCooldown(other, otherBoard, otherRuntime, Math.max(1, otherRuntime.openedTier()));
                changed = true;
            }
            if (changed)
            {
                sendState(other, otherBoard, "screen.tidalcommission.player_commission.accepts_full", "");
            }
        }
    }

    /**
     * A board has five slots, indexes 0 to 4.
     */
    private static boolean validSlot(int slotIndex)
    {
        // Every handler that takes a slot index from the client passes it through here before
        // calling board.slot.
        return slotIndex >= 0 && slotIndex < PlayerTaskBoard.SLOT_COUNT;
    }

    private static String formatRemainingMillis(long millis)
    {
        // Rounds up to whole seconds, so 61001 ms becomes 62 s and prints as 1m 2s; 0 or negative
        // input prints 0m 0s.
        long seconds = Math.max(0L, (millis + 999L) / 1000L);
        long minutes = seconds / 60L;
        seconds %= 60L;
        return minutes + "m " + seconds + "s";
    }
}
