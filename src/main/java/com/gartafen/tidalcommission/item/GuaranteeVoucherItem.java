package com.gartafen.tidalcommission.item;

import net.minecraft.world.item.Item;

/**
 * Has no use of its own. Accepting an offer takes one voucher from the inventory in place of the
 * accept costs.
 */
public class GuaranteeVoucherItem extends Item {
    public GuaranteeVoucherItem() {
        super(new Item.Properties().stacksTo(64));
    }
}
