/*
 * Declares the mod's four items through a deferred register. Each item is exposed as a holder that
 * resolves to the registered instance once registration has run.
 */
package com.gartafen.tidalcommission.registry;

import com.gartafen.tidalcommission.item.CommissionBoardItem;
import com.gartafen.tidalcommission.item.CommissionCodexItem;
import com.gartafen.tidalcommission.item.DispatchTokenItem;
import com.gartafen.tidalcommission.item.GuaranteeVoucherItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * Each path below becomes an id in the tidalcommission namespace; for example,
     * commission_board becomes tidalcommission:commission_board.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "tidalcommission");

    public static final DeferredHolder<Item, CommissionBoardItem> COMMISSION_BOARD =
            ITEMS.register("commission_board", CommissionBoardItem::new);
    public static final DeferredHolder<Item, CommissionCodexItem> COMMISSION_CODEX =
            ITEMS.register("commission_codex", CommissionCodexItem::new);
    public static final DeferredHolder<Item, DispatchTokenItem> DISPATCH_TOKEN =
            ITEMS.register("dispatch_token", DispatchTokenItem::new);
    public static final DeferredHolder<Item, GuaranteeVoucherItem> GUARANTEE_VOUCHER =
            ITEMS.register("guarantee_voucher", GuaranteeVoucherItem::new);

    private ModItems() {
    }

    /**
     * Must be called with the mod event bus during setup. Calling get() on any holder before the
     * item registry is filled fails.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}
