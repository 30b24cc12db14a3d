/*
 * Places tabs that hang below the inventory panel's bottom edge and are shared by up to three
 * owners in the fixed left-to-right order of ORDER. Each owner starts right-aligned at the panel's
 * right edge. It then moves left one TAB_STEP for each loaded owner that comes after it in ORDER,
 * so the tabs pack together without gaps.
 */
package com.gartafen.tidalcommission.client;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.fml.ModList;

public final class InventoryBottomTabLayout {
    public static final String TRS = "trs";
    public static final String TC = "tidalcommission";
    public static final String RE = "reveal";

    public static final int TAB_WIDTH = 22;
    public static final int TAB_HEIGHT = 22;
    public static final int TAB_GAP = 2;
    public static final int TAB_STEP = TAB_WIDTH + TAB_GAP;
    public static final int RIGHT_INSET = 2;

    private static final String[] ORDER = { TRS, TC, RE };

    private InventoryBottomTabLayout() {
    }

    /**
     * Throws for an id not in ORDER, and owners earlier in the list never change the result; with
     * RE loaded, TC gets 1 and sits 24 px left of the rightmost slot.
     */
    public static int slotsToRight(String selfModId) {
        int selfIndex = -1;
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i].equals(selfModId)) {
                selfIndex = i;
                break;
            }
        }
        if (selfIndex < 0) {
            throw new IllegalArgumentException("Unknown inventory tab owner: " + selfModId);
        }
        int count = 0;
        for (int i = selfIndex + 1; i < ORDER.length; i++) {
            if (ModList.get().isLoaded(ORDER[i])) {
                count++;
            }
        }
        return count;
    }

    public static int rightmostX(InventoryScreen screen) {
        // Leaves RIGHT_INSET pixels between the last tab and the panel's right edge.
        return screen.getGuiLeft() + screen.getXSize() - RIGHT_INSET - TAB_WIDTH;
    }

    public static int x(InventoryScreen screen, String selfModId) {
        return rightmostX(screen) - slotsToRight(selfModId) * TAB_STEP;
    }

    public static int y(InventoryScreen screen) {
        return screen.getGuiTop() + screen.getYSize();
    }
}
