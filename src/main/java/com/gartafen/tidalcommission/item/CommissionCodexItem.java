package com.gartafen.tidalcommission.item;

import com.gartafen.tidalcommission.server.CommissionCodexStats;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Opens the commission codex when used.
 */
public class CommissionCodexItem extends Item {
    public CommissionCodexItem() {
        super(new Item.Properties().stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client handler of the codex state opens the codex screen when it is not open yet.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            CommissionCodexStats.sendState(serverPlayer, "");
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
