package com.gartafen.tidalcommission.item;

import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.server.ServerBoardManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Clears the penalty or cooldown slot with the most time left.
 */
public class DispatchTokenItem extends Item {
    public DispatchTokenItem() {
        super(new Item.Properties().stacksTo(16));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) {
            ClientHooks.useDispatchToken(stack, player);
        } else if (player instanceof ServerPlayer serverPlayer) {
            // useDispatchToken checks the board and the target, sets the cooldown and takes the
            // token itself, so the stack is not shrunk here.
            ServerBoardManager.useDispatchToken(serverPlayer, stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
