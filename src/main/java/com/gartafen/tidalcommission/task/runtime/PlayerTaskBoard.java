/*
 * Holds one player's board: five task slots created up front, the game time of the next automatic
 * reveal, and two collections of follow-up task ids. An id queued through queueFollowup enters
 * both the unlocked set and the pending list, and can later leave pending alone or both
 * collections at once. The list and set getters return an unmodifiable view or copies, though the
 * slot objects handed out stay mutable. TaskBoardNbt resets and then restores this state when a
 * board is loaded.
 */
package com.gartafen.tidalcommission.task.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PlayerTaskBoard {
    public static final int SLOT_COUNT = 5;

    private final List<TaskSlotRuntime> slots = new ArrayList<>(SLOT_COUNT);
    private final List<String> pendingFollowups = new ArrayList<>();
    /**
     * Insertion-ordered and duplicate-free; in queueFollowup its add result decides whether an id
     * also joins pending.
     */
    private final Set<String> unlockedFollowups = new LinkedHashSet<>();
    private long nextAutoRevealGameTime;

    public PlayerTaskBoard() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            slots.add(new TaskSlotRuntime());
        }
    }

    public List<TaskSlotRuntime> slots() {
        return Collections.unmodifiableList(slots);
    }

    public TaskSlotRuntime slot(int index) {
        return slots.get(index);
    }

    public long nextAutoRevealGameTime() {
        return nextAutoRevealGameTime;
    }

    public void setNextAutoRevealGameTime(long gameTime) {
        // Negative times are stored as 0, e.g. -20 becomes 0.
        this.nextAutoRevealGameTime = Math.max(0L, gameTime);
    }

    public List<String> pendingFollowups() {
        return List.copyOf(pendingFollowups);
    }

    public Set<String> unlockedFollowups() {
        return Set.copyOf(unlockedFollowups);
    }

    public boolean queueFollowup(String taskId) {
        if (taskId == null || taskId.isBlank()) {
            return false;
        }
        if (unlockedFollowups.add(taskId)) {
            pendingFollowups.add(taskId);
            return true;
        }
        return false;
    }

    public boolean removePendingFollowup(String taskId) {
        return pendingFollowups.remove(taskId);
    }

    public boolean forgetFollowup(String taskId) {
        boolean changed = pendingFollowups.remove(taskId);
        // Both removals always run, since the pending removal is evaluated first; the result is
        // true when either collection held the id.
        return unlockedFollowups.remove(taskId) || changed;
    }

    public void restoreFollowups(List<String> pending, List<String> unlocked) {
        pendingFollowups.clear();
        unlockedFollowups.clear();
        if (unlocked != null) {
            for (String taskId : unlocked) {
                if (taskId != null && !taskId.isBlank()) {
                    unlockedFollowups.add(taskId);
                }
            }
        }
        if (pending != null) {
            for (String taskId : pending) {
                // Pending ids survive only if non-blank, unlocked and not already listed, e.g.
                // pending [a, b, a] with unlocked [a] restores [a].
                if (taskId != null && !taskId.isBlank() && unlockedFollowups.contains(taskId)
                        && !pendingFollowups.contains(taskId)) {
                    pendingFollowups.add(taskId);
                }
            }
        }
    }

    public void resetAllToFaceDown() {
        for (TaskSlotRuntime slot : slots) {
            slot.resetToFaceDown();
        }
        pendingFollowups.clear();
        unlockedFollowups.clear();
        nextAutoRevealGameTime = 0L;
    }
}
