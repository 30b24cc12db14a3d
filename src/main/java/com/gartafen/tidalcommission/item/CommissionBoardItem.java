package com.gartafen.tidalcommission.item;

import com.gartafen.tidalcommission.api.CommissionAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The portable commission board. Carrying it grants board access; using it opens the board.
 */
public class CommissionBoardItem extends Item {
    public CommissionBoardItem() {
        super(new Item.Properties().stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The server opens the screen and sends the state; the client's board request that
        // follows also records the portable-access unlock.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            CommissionAccess.open(serverPlayer);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
