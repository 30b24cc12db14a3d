/*
 * Enumerates the nine states a task slot can hold.
 */
package com.gartafen.tidalcommission.task.model;

public enum TaskSlotState {
    FACE_DOWN,
    FACE_UP,
    IN_PROGRESS,
    REWARD_PENDING,
    PENALTY,
    COOLDOWN,
    COMPLETED,
    EXPIRED,
    ABANDONED
}
