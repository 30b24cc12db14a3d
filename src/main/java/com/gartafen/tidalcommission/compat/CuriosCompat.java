/*
 * Reports whether a player wears the commission board in any Curios slot, returning false when the
 * player is null or Curios is not loaded.
 */
package com.gartafen.tidalcommission.compat;

import com.gartafen.tidalcommission.registry.ModItems;

import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;

public final class CuriosCompat {
    private static final String CURIOS_MOD_ID = "curios";

    private CuriosCompat() {
    }

    public static boolean hasCommissionBoardEquipped(final Player player) {
        // The mod-loaded check runs before any Curios API call.
        if (player == null || !ModList.get().isLoaded(CURIOS_MOD_ID)) {
            return false;
        }
        // A player with no Curios inventory yields false.
        return CuriosApi.getCuriosInventory(player)
            .map(inventory -> !inventory.findCurios(stack -> stack.is(ModItems.COMMISSION_BOARD.get())).isEmpty())
            .orElse(false);
    }
}
