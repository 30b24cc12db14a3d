/*
 * Converts a player's task board to and from an NBT compound. write stores the auto-reveal time,
 * both follow-up lists, and for each slot its state name, its definition both as an id and as full
 * definitionData, its timers, hints, opened tier, warning flag and objective progress. read resets
 * the board, then copies the values back while tolerating gaps: unknown state names fall back to
 * FACE_DOWN, missing hints and last task ids become null, and the embedded definition copy takes
 * precedence over a repository lookup by id.
 */
package com.gartafen.tidalcommission.task.runtime;

import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskSlotState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class TaskBoardNbt {
    private TaskBoardNbt() {
    }

    public static CompoundTag write(PlayerTaskBoard board) {
        CompoundTag root = new CompoundTag();
        root.putLong("nextAutoRevealGameTime", board.nextAutoRevealGameTime());
        root.put("pendingFollowups", writeStrings(board.pendingFollowups()));
        root.put("unlockedFollowups", writeStrings(board.unlockedFollowups()));
        ListTag slots = new ListTag();
        // Exactly SLOT_COUNT entries are written in slot order, so a list position on read is the
        // slot index.
        for (int slotIndex = 0; slotIndex < PlayerTaskBoard.SLOT_COUNT; slotIndex++) {
            TaskSlotRuntime runtime = board.slot(slotIndex);
            CompoundTag slot = new CompoundTag();
            slot.putString("state", runtime.state().name());
            TaskDefinition definition = runtime.definition();
            // An empty slot writes neither key; read then sees a blank id and no definitionData,
            // and sets a null definition.
            if (definition != null) {
                slot.putString("definition", definition.id());
                slot.put("definitionData", TaskDefinitionNbt.write(definition));
            }
            slot.putLong("deadlineGameTime", runtime.deadlineGameTime());
            slot.putLong("penaltyUntilEpochMillis", runtime.penaltyUntilEpochMillis());
            // Null strings are left out; read turns the empty string that a missing key yields
            // back into null.
            if (runtime.lastTaskId() != null) {
                slot.putString("lastTaskId", runtime.lastTaskId());
            }
            if (runtime.nextRefillHint() != null) {
                slot.putString("nextRefillHint", runtime.nextRefillHint());
            }
            slot.putInt("openedTier", runtime.openedTier());
            slot.putBoolean("lowTimeWarned", runtime.lowTimeWarned());
            // Both the single progress value and the per-objective list are written; read prefers
            // the list when it is present.
            slot.putInt("objectiveProgress", runtime.objectiveProgress());
            ListTag progresses = new ListTag();
            for (int progress : runtime.objectiveProgresses()) {
                progresses.add(IntTag.valueOf(progress));
            }
            slot.put("objectiveProgresses", progresses);
            slots.add(slot);
        }
        root.put("slots", slots);
        return root;
    }

    public static void read(CompoundTag root, PlayerTaskBoard board) {
        // Resetting first leaves any slot or follow-up absent from the tag at its face-down
        // default rather than at earlier values.
        board.resetAllToFaceDown();
        board.setNextAutoRevealGameTime(root.getLong("nextAutoRevealGameTime"));
        board.restoreFollowups(
                readStrings(root.getList("pendingFollowups", Tag.TAG_STRING)),
                readStrings(root.getList("unlockedFollowups", Tag.TAG_STRING))
        );
        ListTag slots = root.getList("slots", Tag.TAG_COMPOUND);
        // Extra saved entries are ignored; with fewer, e.g. 3 saved slots, slots 3 and 4 keep the
        // reset state.
        for (int i = 0; i < Math.min(PlayerTaskBoard.SLOT_COUNT, slots.size()); i++) {
            CompoundTag slot = slots.getCompound(i);
            TaskSlotRuntime runtime = board.slot(i);
            runtime.setState(readState(slot.getString("state")));
            String definitionId = slot.getString("definition");
            TaskDefinition definition = slot.contains("definitionData")
                    ? TaskDefinitionNbt.read(slot.getCompound("definitionData"))
                    : null;
            // The repository lookup by id is used only when no embedded data exists or
            // TaskDefinitionNbt.read returned null for it.
            if (definition == null && !definitionId.isBlank()) {
                definition = TaskDefinitionRepository.byId(definitionId);
            }
            runtime.setDefinition(definition);
            runtime.setDeadlineGameTime(slot.getLong("deadlineGameTime"));
            runtime.setPenaltyUntilEpochMillis(slot.getLong("penaltyUntilEpochMillis"));
            String lastTaskId = slot.getString("lastTaskId");
            runtime.setLastTaskId(lastTaskId.isBlank() ? null : lastTaskId);
            String nextRefillHint = slot.getString("nextRefillHint");
            runtime.setNextRefillHint(nextRefillHint.isBlank() ? null : nextRefillHint);
            runtime.setOpenedTier(slot.getInt("openedTier"));
            runtime.setLowTimeWarned(slot.getBoolean("lowTimeWarned"));
            if (slot.contains("objectiveProgresses")) {
                ListTag progresses = slot.getList("objectiveProgresses", Tag.TAG_INT);
                ArrayList<Integer> values = new ArrayList<>();
                for (int progressIndex = 0; progressIndex < progresses.size(); progressIndex++) {
                    values.add(progresses.getInt(progressIndex));
                }
                runtime.setObjectiveProgresses(values);
            } else {
                runtime.setObjectiveProgress(slot.getInt("objectiveProgress"));
            }
        }
    }

    /**
     * Any name that is not a constant, including the empty string of a missing key, maps to
     * FACE_DOWN.
     */
    private static TaskSlotState readState(String name) {
        try {
            return TaskSlotState.valueOf(name);
        } catch (Exception ignored) {
            return TaskSlotState.FACE_DOWN;
        }
    }

    private static ListTag writeStrings(Iterable<String> values) {
        ListTag tags = new ListTag();
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                tags.add(StringTag.valueOf(value));
            }
        }
        return tags;
    }

    /**
     * Keeps first-seen order while dropping blanks and repeats, e.g. [a, "", a, b] gives [a, b];
     * the returned list is immutable.
     */
    private static List<String> readStrings(ListTag tags) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            String value = tags.getString(i);
            if (!value.isBlank() && !values.contains(value)) {
                values.add(value);
            }
        }
        return List.copyOf(values);
    }
}
