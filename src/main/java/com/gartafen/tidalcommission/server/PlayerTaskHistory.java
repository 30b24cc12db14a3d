/*
 * Keeps two records per player in persistent data. The first is a compound keyed by task id, each
 * entry holding a completion count and the last completion time in epoch milliseconds. The second
 * is a journal list of succeeded, failed or abandoned tasks, newest first and capped at 200.
 * Writers read a copy, change it and put the whole compound back, so readers never hand out the
 * stored tags. isEligible combines prerequisites, a maximum completion count and a repeat mode
 * over this history to decide whether a task may be taken again.
 */
package com.gartafen.tidalcommission.server;

import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskRepeatRules;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class PlayerTaskHistory
{
    private static final String ROOT_KEY = "tidalcommission.task_history";
    private static final String JOURNAL_ROOT_KEY = "tidalcommission.task_journal";
    private static final String JOURNAL_ENTRIES_KEY = "entries";
    private static final int MAX_JOURNAL_ENTRIES = 200;
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private PlayerTaskHistory()
    {
    }

    public static int completedCount(Player player, String taskId)
    {
        // A task with no record reads as 0.
        return entry(player, taskId).getInt("count");
    }

    public static boolean hasCompleted(Player player, String taskId)
    {
        return completedCount(player, taskId) > 0;
    }

    public static void recordCompletion(ServerPlayer player, String taskId)
    {
        CompoundTag root = root(player);
        CompoundTag value = entry(player, taskId);
        // A negative stored count is treated as 0 before one is added.
        int count = Math.max(0, value.getInt("count"));
        value.putInt("count", count + 1);
        value.putLong("lastCompleted", System.currentTimeMillis());
        // entry() and root() return copies, so the updated entry must be put into the root, and
        // the root back into the persistent data, for the change to be kept.
        root.put(taskId, value);
        player.getPersistentData().put(ROOT_KEY, root);
    }

    public static void recordJournal(ServerPlayer player, TaskDefinition definition, JournalResult result)
    {
        if(player == null || definition == null || result == null)
        {
            return;
        }

        CompoundTag journal = journalRoot(player);
        // Works on a copy of the list, which is stored only by the puts at the end.
        ListTag entries = journal.contains(JOURNAL_ENTRIES_KEY, Tag.TAG_LIST)
            ? journal.getList(JOURNAL_ENTRIES_KEY, Tag.TAG_COMPOUND).copy()
            : new ListTag();

        CompoundTag entry = new CompoundTag();
        entry.putString("taskId", definition.id());
        entry.putString("brief", definition.briefDescription());
        entry.putString("source", definition.source().id());
        entry.putInt("tier", definition.tier());
        entry.putString("result", result.serializedName());
        // In-game day number, starting at 1 (24000 ticks per day)
        entry.putLong("gameDay", Math.max(1L, Math.floorDiv(player.level().getDayTime(), 24000L) + 1L));
        // New entries go to the front, and the loop trims the oldest from the end. Example: with
        // 200 entries stored, adding one makes 201, and removing the last leaves 200.
        entries.add(0, entry);

        while(entries.size() > MAX_JOURNAL_ENTRIES)
        {
            entries.remove(entries.size() - 1);
        }

        journal.put(JOURNAL_ENTRIES_KEY, entries);
        player.getPersistentData().put(JOURNAL_ROOT_KEY, journal);
    }

    public static ListTag journalEntries(Player player)
    {
        CompoundTag journal = journalRoot(player);
        // Returns a copy, so the caller can embed or change it without touching the stored list. A
        // player with no journal gets an empty list.
        return journal.contains(JOURNAL_ENTRIES_KEY, Tag.TAG_LIST)
            ? journal.getList(JOURNAL_ENTRIES_KEY, Tag.TAG_COMPOUND).copy()
            : new ListTag();
    }

    public static boolean isEligible(Player player, TaskDefinition definition)
    {
        if(player == null || definition == null)
        {
            return false;
        }
        // Every prerequisite needs at least one recorded completion, and an empty prerequisite
        // list passes.
        for(String prerequisite : definition.prerequisites())
        {
            if(!hasCompleted(player, prerequisite))
            {
                return false;
            }
        }

        TaskRepeatRules rules = definition.repeatRules();
        CompoundTag value = entry(player, definition.id());
        int count = Math.max(0, value.getInt("count"));
        // A limit of 0 or less means no cap. The cap is checked before the repeat mode.
        if(rules.maxCompletions() > 0 && count >= rules.maxCompletions())
        {
            return false;
        }

        long last = value.getLong("lastCompleted");
        long now = System.currentTimeMillis();
        // A task never completed is eligible in every mode, since a missing record gives a count
        // of 0.
        return switch(rules.mode())
        {
            case UNLIMITED -> true;
            case ONCE -> count == 0;
            // Example: with a cooldown of 300 seconds, a last completion at 1,000,000 ms and now
            // at 1,250,000 ms, the gap of 250,000 is less than 300,000, so the task is not yet
            // eligible.
            case COOLDOWN -> count == 0 || now - last >= rules.cooldownSeconds() * 1000L;
            // DAILY and WEEKLY compare whole UTC epoch-day and epoch-week numbers, not elapsed
            // time, so a completion just before a boundary can be repeated just after it.
            case DAILY -> count == 0 || Math.floorDiv(now, DAY_MILLIS) > Math.floorDiv(last, DAY_MILLIS);
            case WEEKLY -> count == 0 || Math.floorDiv(now, DAY_MILLIS * 7L) > Math.floorDiv(last, DAY_MILLIS * 7L);
        };
    }

    public static Set<String> ineligibleIds(Player player, List<TaskDefinition> definitions)
    {
        // Collects the ids of the definitions that isEligible rejects; a duplicate id appears
        // once.
        Set<String> ids = new HashSet<>();
        for(TaskDefinition definition : definitions)
        {
            if(!isEligible(player, definition))
            {
                ids.add(definition.id());
            }
        }
        return ids;
    }

    public static void copyPersistentData(Player original, Player clone)
    {
        // The task-history root is copied whatever its tag type, while the journal is copied only
        // when it is a compound.
        if(original.getPersistentData().contains(ROOT_KEY))
        {
            clone.getPersistentData().put(ROOT_KEY, original.getPersistentData().getCompound(ROOT_KEY).copy());
        }
        if(original.getPersistentData().contains(JOURNAL_ROOT_KEY, Tag.TAG_COMPOUND))
        {
            clone.getPersistentData().put(JOURNAL_ROOT_KEY, original.getPersistentData().getCompound(JOURNAL_ROOT_KEY).copy());
        }
    }

    private static CompoundTag root(Player player)
    {
        return player.getPersistentData().contains(ROOT_KEY)
            ? player.getPersistentData().getCompound(ROOT_KEY).copy()
            : new CompoundTag();
    }

    private static CompoundTag entry(Player player, String taskId)
    {
        // getCompound gives an empty compound when the root is absent, so the contains check fails
        // and a new compound is returned.
        CompoundTag root = player.getPersistentData().getCompound(ROOT_KEY);
        return root.contains(taskId) ? root.getCompound(taskId).copy() : new CompoundTag();
    }

    private static CompoundTag journalRoot(Player player)
    {
        CompoundTag persistentData = player.getPersistentData();
        return persistentData.contains(JOURNAL_ROOT_KEY, Tag.TAG_COMPOUND)
            ? persistentData.getCompound(JOURNAL_ROOT_KEY).copy()
            : new CompoundTag();
    }

    public enum JournalResult
    {
        /**
         * serializedName is the text stored in a journal entry's "result" field.
         */
        SUCCESS("success"),
        FAILURE("failure"),
        ABANDONED("abandoned");

        private final String serializedName;

        JournalResult(String serializedName)
        {
            this.serializedName = serializedName;
        }

        public String serializedName()
        {
            return serializedName;
        }
    }
}
