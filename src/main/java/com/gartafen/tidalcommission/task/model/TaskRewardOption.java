/*
 * Groups rewards under an option id and display text; a blank or null id becomes "option".
 */
package com.gartafen.tidalcommission.task.model;

import java.util.List;

public record TaskRewardOption(String id, String display, List<TaskReward> rewards) {
    public TaskRewardOption {
        id = id == null || id.isBlank() ? "option" : id.trim();
        display = display == null ? "" : display;
        rewards = rewards == null ? List.of() : List.copyOf(rewards);
    }
}
