/*
 * Tracks two one-time onboarding steps, opening the board and finishing a commission, plus whether
 * the login hint has been shown. All three are booleans under one compound in the player's
 * persistent data. Each step sends its completion message only the first time it is marked.
 */
package com.gartafen.tidalcommission.server;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class OnboardingTasks
{
    private static final String ROOT_KEY = "tidalcommission.onboarding";
    private static final String OPEN_BOARD_KEY = "open_board";
    private static final String COMPLETE_COMMISSION_KEY = "complete_commission";
    private static final String HINT_SHOWN_KEY = "hint_shown";

    private OnboardingTasks()
    {
    }

    public static void onLogin(ServerPlayer player)
    {
        // The hint is skipped when both steps are already done or the hint was shown before, so it
        // appears at most once for a player's stored data.
        if((isComplete(player, OPEN_BOARD_KEY) && isComplete(player, COMPLETE_COMMISSION_KEY)) || isComplete(player, HINT_SHOWN_KEY))
        {
            return;
        }

        data(player).putBoolean(HINT_SHOWN_KEY, true);
        player.displayClientMessage(Component.translatable("onboarding.tidalcommission.active"), false);
    }

    public static void copyPersistentData(ServerPlayer original, ServerPlayer clone)
    {
        CompoundTag source = original.getPersistentData();
        if(source.contains(ROOT_KEY))
        {
            clone.getPersistentData().put(ROOT_KEY, source.getCompound(ROOT_KEY).copy());
        }
    }

    public static void markBoardOpened(ServerPlayer player)
    {
        complete(player, OPEN_BOARD_KEY, "onboarding.tidalcommission.open_board_complete");
    }

    public static void markCommissionCompleted(ServerPlayer player)
    {
        complete(player, COMPLETE_COMMISSION_KEY, "onboarding.tidalcommission.complete_commission_complete");
    }

    /**
     * A key that is already set returns before writing, so each completion message is shown only
     * once.
     */
    private static void complete(ServerPlayer player, String key, String messageKey)
    {
        if(isComplete(player, key))
        {
            return;
        }

        data(player).putBoolean(key, true);
        player.displayClientMessage(Component.translatable(messageKey), false);
    }

    private static boolean isComplete(ServerPlayer player, String key)
    {
        // A missing key reads as false, so steps never marked count as incomplete.
        return data(player).getBoolean(key);
    }

    private static CompoundTag data(ServerPlayer player)
    {
        CompoundTag root = player.getPersistentData();
        if(!root.contains(ROOT_KEY))
        {
            root.put(ROOT_KEY, new CompoundTag());
        }
        return root.getCompound(ROOT_KEY);
    }
}
