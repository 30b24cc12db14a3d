package com.gartafen.tidalcommission.api.reward;

import com.gartafen.tidalcommission.task.model.TaskReward;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Reward behavior for one reward type. */
public interface CommissionRewardType {
    /** ID serialized in task JSON, e.g. item or command. */
    String serializedId();

    /** Translation key for this reward type. */
    String translationKey();

    /**
     * Which kind of value the reward's itemId field holds: an item ID (ITEM), free text such as a
     * command (TEXT), or nothing used (NONE).
     */
    TargetKind targetKind();

    /** Returns an error message if the reward's fields are invalid. */
    Optional<String> validate(TaskReward reward);

    /** Grants this reward to the player. */
    void grant(ServerPlayer player, TaskReward reward);

    /** Display text for this reward. */
    Component display(TaskReward reward);

    enum TargetKind { ITEM, NONE, TEXT }
}
