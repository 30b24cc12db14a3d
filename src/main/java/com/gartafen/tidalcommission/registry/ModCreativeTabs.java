/*
 * Registers the mod's single creative inventory tab, which is titled from a translation key and
 * shows the commission board as its icon.
 */
package com.gartafen.tidalcommission.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    /**
     * Entries are queued under the tidalcommission namespace. They reach the game registry only
     * after register(bus) attaches this deferred register to the mod event bus.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "tidalcommission");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TIDAL_COMMISSION_TAB =
            CREATIVE_MODE_TABS.register("tidalcommission", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.tidalcommission.main"))
                    .icon(() -> new ItemStack(ModItems.COMMISSION_BOARD.get()))
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in this order. The item holders are read inside
                        // these lambdas, which run when the tab contents are built, after items
                        // are registered.
                        output.accept(ModItems.COMMISSION_BOARD.get());
                        output.accept(ModItems.COMMISSION_CODEX.get());
                        output.accept(ModItems.DISPATCH_TOKEN.get());
                        output.accept(ModItems.GUARANTEE_VOUCHER.get());
                    })
                    .build());

    private ModCreativeTabs() {
    }

    public static void register(IEventBus bus) {
        CREATIVE_MODE_TABS.register(bus);
    }
}
