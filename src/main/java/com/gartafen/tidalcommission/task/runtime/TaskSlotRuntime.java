/*
 * Holds the mutable state of one task slot: its face state, assigned task definition, deadline and
 * penalty times, and a list of objective progress values. Setting or resetting the definition
 * resizes that list to the definition's requirement count, padding with zeros or trimming from the
 * end. Each progress write clamps values to zero or above, and reads outside the list return 0.
 * resetToFaceDown clears every field except lastTaskId.
 */
package com.gartafen.tidalcommission.task.runtime;

import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskSlotState;

import java.util.ArrayList;
import java.util.List;

public final class TaskSlotRuntime {
    private TaskSlotState state = TaskSlotState.FACE_DOWN;
    private TaskDefinition definition;
    private long deadlineGameTime;
    private long penaltyUntilEpochMillis;
    private String lastTaskId;
    private String nextRefillHint;
    private int openedTier;
    private boolean lowTimeWarned;
    /**
     * Kept at the current definition's requirement count by ensureProgressSize; index 0 is what
     * the no-index accessors read and write.
     */
    private final List<Integer> objectiveProgresses = new ArrayList<>();

    public TaskSlotState state() {
        return state;
    }

    public void setState(TaskSlotState state) {
        this.state = state;
    }

    public TaskDefinition definition() {
        return definition;
    }

    public void setDefinition(TaskDefinition definition) {
        this.definition = definition;
        // A null definition empties the list; otherwise existing values are kept and the size is
        // adjusted, e.g. [5] with three requirements becomes [5, 0, 0].
        ensureProgressSize(definition == null ? 0 : definition.requirements().size());
    }

    public long deadlineGameTime() {
        return deadlineGameTime;
    }

    public void setDeadlineGameTime(long deadlineGameTime) {
        this.deadlineGameTime = deadlineGameTime;
    }

    public long penaltyUntilEpochMillis() {
        return penaltyUntilEpochMillis;
    }

    public void setPenaltyUntilEpochMillis(long penaltyUntilEpochMillis) {
        this.penaltyUntilEpochMillis = penaltyUntilEpochMillis;
    }

    public String lastTaskId() {
        return lastTaskId;
    }

    public void setLastTaskId(String lastTaskId) {
        this.lastTaskId = lastTaskId;
    }

    public String nextRefillHint() {
        return nextRefillHint;
    }

    public void setNextRefillHint(String nextRefillHint) {
        this.nextRefillHint = nextRefillHint;
    }

    public int openedTier() {
        return openedTier;
    }

    public void setOpenedTier(int openedTier) {
        this.openedTier = openedTier;
    }

    public boolean lowTimeWarned() {
        return lowTimeWarned;
    }

    public void setLowTimeWarned(boolean lowTimeWarned) {
        this.lowTimeWarned = lowTimeWarned;
    }

    public int objectiveProgress() {
        return objectiveProgress(0);
    }

    public void setObjectiveProgress(int objectiveProgress) {
        setObjectiveProgress(0, objectiveProgress);
    }

    /**
     * A negative or out-of-range index returns 0 instead of throwing.
     */
    public int objectiveProgress(int index) {
        return index >= 0 && index < objectiveProgresses.size() ? objectiveProgresses.get(index) : 0;
    }

    public void setObjectiveProgress(int index, int value) {
        if (index < 0) {
            return;
        }

        // Pads with zeros first, so writing 7 at index 2 of an empty list gives [0, 0, 7]; this
        // can grow the list past the requirement count.
        while (objectiveProgresses.size() <= index) {
            objectiveProgresses.add(0);
        }
        objectiveProgresses.set(index, Math.max(0, value));
    }

    public List<Integer> objectiveProgresses() {
        // Returns an unmodifiable copy, so callers cannot bypass the clamping in the setters.
        return List.copyOf(objectiveProgresses);
    }

    public void setObjectiveProgresses(List<Integer> values) {
        objectiveProgresses.clear();
        if (values != null) {
            for (Integer value : values) {
                // Null entries and negative values are both stored as 0.
                objectiveProgresses.add(Math.max(0, value == null ? 0 : value));
            }
        }
        // With a definition, loaded values are fitted to its requirement count, e.g. [4, 2, 7]
        // with two requirements becomes [4, 2]; without one, the loaded length is kept.
        ensureProgressSize(definition == null ? objectiveProgresses.size() : definition.requirements().size());
    }

    public void resetObjectiveProgress() {
        objectiveProgresses.clear();
        // Zeroes all progress but keeps one entry per requirement.
        ensureProgressSize(definition == null ? 0 : definition.requirements().size());
    }

    private void ensureProgressSize(int size) {
        // A negative size is treated as 0.
        while (objectiveProgresses.size() < Math.max(0, size)) {
            objectiveProgresses.add(0);
        }
        while (objectiveProgresses.size() > Math.max(0, size)) {
            objectiveProgresses.remove(objectiveProgresses.size() - 1);
        }
    }

    public void resetToFaceDown() {
        this.state = TaskSlotState.FACE_DOWN;
        this.definition = null;
        this.deadlineGameTime = 0L;
        this.penaltyUntilEpochMillis = 0L;
        this.nextRefillHint = null;
        this.openedTier = 0;
        this.lowTimeWarned = false;
        // The list is left empty, so progress reads return 0 until a definition is set again.
        objectiveProgresses.clear();
    }
}
