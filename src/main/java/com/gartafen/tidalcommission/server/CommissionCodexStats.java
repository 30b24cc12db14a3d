/*
 * Tracks a per-player count of completed commissions and lets the player claim configured
 * milestone rewards once each, storing everything in one compound inside the player's persistent
 * data. recordCompletion raises the count, and claim checks a requested threshold and pays it out.
 * Every outcome of claim is answered with sendState, which rebuilds a full snapshot of the rules,
 * each milestone with its claimed and claimable flags, the journal and the next target, and sends
 * it to that player. data() and claimed() create their compounds on first use, so a fresh player
 * reads as zero completions and no claims.
 */
package com.gartafen.tidalcommission.server;

import com.gartafen.tidalcommission.config.CommissionCodexConfig;
import com.gartafen.tidalcommission.network.CommissionCodexStatePayload;
import com.gartafen.tidalcommission.task.TaskInventoryHelper;
import com.gartafen.tidalcommission.task.model.TaskReward;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CommissionCodexStats
{
    private static final String ROOT_KEY = "tidalcommission_codex";
    private static final String TOTAL_KEY = "totalCompleted";
    private static final String CLAIMED_KEY = "claimedMilestones";

    private CommissionCodexStats()
    {
    }

    public static void recordCompletion(ServerPlayer player, boolean playerCommission)
    {
        CommissionCodexConfig.Rules rules = CommissionCodexConfig.get();
        // Nothing is counted while the codex is disabled, and a player-made commission counts only
        // when the rules allow it.
        if(!rules.enabled() || (playerCommission && !rules.countPlayerCommissions()))
        {
            return;
        }

        CompoundTag data = data(player);
        // data() returns the compound held in the persistent data, so raising the value in place
        // is enough. A missing total reads as 0, so the first completion stores 1.
        data.putInt(TOTAL_KEY, data.getInt(TOTAL_KEY) + 1);
    }

    public static void copyPersistentData(Player original, Player clone)
    {
        CompoundTag source = original.getPersistentData();
        if(source.contains(ROOT_KEY, Tag.TAG_COMPOUND))
        {
            // The compound is copied, not shared, so later changes to either player's data stay
            // separate.
            clone.getPersistentData().put(ROOT_KEY, source.getCompound(ROOT_KEY).copy());
        }
    }

    /**
     * completed is the milestone threshold the player asks to claim. The checks run in this order:
     * disabled, unknown milestone, threshold not reached, already claimed. Each failure only sends
     * the state with its message key and changes no data.
     */
    public static void claim(ServerPlayer player, int completed)
    {
        CommissionCodexConfig.Rules rules = CommissionCodexConfig.get();
        if(!rules.enabled())
        {
            sendState(player, "screen.tidalcommission.codex.disabled");
            return;
        }

        CommissionCodexConfig.Milestone milestone = rules.milestoneFor(completed);
        if(milestone == null)
        {
            sendState(player, "screen.tidalcommission.codex.no_milestone");
            return;
        }

        CompoundTag data = data(player);
        // Example: with a total of 12, a request for 25 stops here and a request for 10 goes on.
        if(data.getInt(TOTAL_KEY) < completed)
        {
            sendState(player, "screen.tidalcommission.codex.not_reached");
            return;
        }

        CompoundTag claimed = claimed(data);
        // Claims are keyed by the threshold as text, e.g. "10", and state() reads them back with
        // the same conversion.
        String key = String.valueOf(completed);
        if(claimed.getBoolean(key))
        {
            sendState(player, "screen.tidalcommission.codex.already_claimed");
            return;
        }

        // All rewards are handed out first, then the threshold is flagged, so a later claim of it
        // stops at the already-claimed check.
        for(TaskReward reward : milestone.rewards())
        {
            TaskInventoryHelper.giveReward(player, reward);
        }
        claimed.putBoolean(key, true);
        data.put(CLAIMED_KEY, claimed);
        sendState(player, "screen.tidalcommission.codex.claimed");
    }

    public static void sendState(ServerPlayer player, String messageKey)
    {
        // A null message key is sent as an empty string.
        PacketDistributor.sendToPlayer(player, new CommissionCodexStatePayload(state(player), messageKey == null ? "" : messageKey));
    }

    /**
     * Builds the snapshot from the current rules and the player's stored data, and may create the
     * empty stored compounds through data() and claimed().
     */
    private static CompoundTag state(ServerPlayer player)
    {
        CommissionCodexConfig.Rules rules = CommissionCodexConfig.get();
        CompoundTag data = data(player);
        CompoundTag claimed = claimed(data);
        int total = data.getInt(TOTAL_KEY);
        CompoundTag state = new CompoundTag();
        state.putBoolean("enabled", rules.enabled());
        state.putBoolean("countPlayerCommissions", rules.countPlayerCommissions());
        state.putInt("totalCompleted", total);

        ListTag milestoneList = new ListTag();
        int nextCompleted = 0;
        int nextRemaining = 0;
        for(CommissionCodexConfig.Milestone milestone : rules.milestones())
        {
            String key = String.valueOf(milestone.completed());
            boolean alreadyClaimed = claimed.getBoolean(key);
            // A milestone is claimable once the total reaches its threshold and it has not been
            // claimed yet.
            boolean claimable = total >= milestone.completed() && !alreadyClaimed;
            // A nextCompleted of 0 means no target has been found yet, so the first unclaimed
            // milestone in configured order sets the next target. Example: milestones 10, 25 and
            // 50, with 10 claimed and a total of 12, give nextCompleted 25 and nextRemaining 13.
            // If every milestone is claimed, both stay 0.
            if(nextCompleted == 0 && !alreadyClaimed)
            {
                nextCompleted = milestone.completed();
                // Clamped so a reached but unclaimed milestone shows 0 remaining rather than a
                // negative number.
                nextRemaining = Math.max(0, milestone.completed() - total);
            }

            CompoundTag milestoneTag = new CompoundTag();
            milestoneTag.putInt("completed", milestone.completed());
            milestoneTag.putBoolean("claimed", alreadyClaimed);
            milestoneTag.putBoolean("claimable", claimable);
            ListTag rewards = new ListTag();
            for(TaskReward reward : milestone.rewards())
            {
                CompoundTag rewardTag = new CompoundTag();
                rewardTag.putString("item", reward.itemId());
                rewardTag.putInt("min", reward.minCount());
                rewardTag.putInt("max", reward.maxCount());
                // A null display text is sent as an empty string.
                rewardTag.putString("display", reward.display() == null ? "" : reward.display());
                rewards.add(rewardTag);
            }
            milestoneTag.put("rewards", rewards);
            milestoneList.add(milestoneTag);
        }
        state.put("milestones", milestoneList);
        state.put("journal", PlayerTaskHistory.journalEntries(player));
        state.putInt("nextCompleted", nextCompleted);
        state.putInt("nextRemaining", nextRemaining);
        return state;
    }

    private static CompoundTag data(ServerPlayer player)
    {
        CompoundTag root = player.getPersistentData();
        if(!root.contains(ROOT_KEY, Tag.TAG_COMPOUND))
        {
            root.put(ROOT_KEY, new CompoundTag());
        }
        return root.getCompound(ROOT_KEY);
    }

    private static CompoundTag claimed(CompoundTag data)
    {
        if(!data.contains(CLAIMED_KEY, Tag.TAG_COMPOUND))
        {
            data.put(CLAIMED_KEY, new CompoundTag());
        }
        return data.getCompound(CLAIMED_KEY);
    }
}
