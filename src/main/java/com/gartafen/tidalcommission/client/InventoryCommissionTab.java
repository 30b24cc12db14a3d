/*
 * Adds a button to the inventory screen when the synced config allows it; the button opens the
 * commission screen and is drawn as a tab that slides down from under the inventory's bottom edge.
 * Its position comes from InventoryBottomTabLayout and is recomputed on every render and hover
 * test, so it follows the panel if the panel moves after init. Each button keeps its own slide
 * amount and last frame time, and these advance only while the button is rendered.
 */
package com.gartafen.tidalcommission.client;

import com.gartafen.tidalcommission.registry.ModItems;

import java.time.Duration;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ScreenEvent;

public final class InventoryCommissionTab {
    /**
     * The tab's rows left showing when it is collapsed; together with EXTENSION this gives the
     * full 22 px tab.
     */
    private static final int COLLAPSED_HEIGHT = 4;
    private static final int EXTENSION = 18;
    private static final long SLIDE_DURATION_MS = 180L;
    /**
     * Caps the advance for one frame, so a long gap between renders moves the tab at most 5 px
     * instead of snapping it.
     */
    private static final long MAX_FRAME_DELTA_MS = 50L;

    private InventoryCommissionTab() {
    }

    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen) || !ClientSyncedConfig.inventoryButton()) {
            return;
        }

        // The bounds give the button its full 22 px hit area even while the tab is collapsed, so
        // hovering anywhere on that area starts the slide.
        Button button = Button.builder(Component.empty(), ignored -> ClientHooks.openCommissionScreen())
                .createNarration(ignored -> Component.translatable("button.tidalcommission.open_commission"))
                .tooltip(Tooltip.create(Component.translatable("tooltip.tidalcommission.open_commission")))
                .bounds(InventoryBottomTabLayout.x(screen, InventoryBottomTabLayout.TC),
                        InventoryBottomTabLayout.y(screen),
                        InventoryBottomTabLayout.TAB_WIDTH, InventoryBottomTabLayout.TAB_HEIGHT)
                .build(builder -> new CommissionTabButton(builder, screen));
        button.setTooltipDelay(Duration.ofMillis(220L));
        event.addListener(button);
    }

    private static final class CommissionTabButton extends Button {
        private final ItemStack icon = new ItemStack(ModItems.COMMISSION_BOARD.get());
        private final InventoryScreen parent;
        private long lastFrameAt = Util.getMillis();
        private float extension;

        private CommissionTabButton(Button.Builder builder, InventoryScreen parent) {
            super(builder);
            this.parent = parent;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            updatePosition();
            updateExtension();

            // At extension 0 the tab is shifted up 18 px and only its bottom 4 rows show; at 9 it
            // shows 13 rows shifted up 9; at 18 all 22 rows show in place.
            int extensionPixels = Math.round(extension);
            int visibleHeight = COLLAPSED_HEIGHT + extensionPixels;
            int offsetY = extensionPixels - EXTENSION;

            // Clip to the visible strip so the tab appears to slide out from under the inventory.
            graphics.enableScissor(
                    getX(),
                    getY(),
                    getX() + getWidth(),
                    getY() + visibleHeight);
            // The translate is pushed and popped so the offset does not leak into later drawing,
            // and the scissor is disabled afterwards for the same reason.
            graphics.pose().pushPose();
            graphics.pose().translate(0.0F, offsetY, 0.0F);
            drawVanillaTab(graphics, getX(), getY());
            // The item icon is inset 3 px so it sits inside the tab's border.
            graphics.renderItem(icon, getX() + 3, getY() + 3);
            graphics.pose().popPose();
            graphics.disableScissor();
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // Repositions before the hit test so that clicks match where the tab will be drawn,
            // even before the next frame.
            updatePosition();
            return super.isMouseOver(mouseX, mouseY);
        }

        private void updatePosition() {
            setX(InventoryBottomTabLayout.x(parent, InventoryBottomTabLayout.TC));
            setY(InventoryBottomTabLayout.y(parent));
        }

        private void updateExtension() {
            long now = Util.getMillis();
            // Negative gaps count as zero, and the step works out to 0.1 px per ms, so a full
            // slide takes 180 ms.
            long elapsed = Math.min(MAX_FRAME_DELTA_MS, Math.max(0L, now - lastFrameAt));
            lastFrameAt = now;
            float step = elapsed * (float) EXTENSION / SLIDE_DURATION_MS;
            // Grows toward EXTENSION while hovered and shrinks toward 0 otherwise, clamped at both
            // ends.
            extension = isHovered() ? Math.min(EXTENSION, extension + step) : Math.max(0.0F, extension - step);
        }

        /**
         * Draws a 22-row tab: a dark outline that narrows over the last two rows to round the
         * bottom corners, a face that lightens on hover, a white highlight on the top and left,
         * and grey shading on the right and bottom.
         */
        private void drawVanillaTab(GuiGraphics graphics, int x, int y) {
            int width = getWidth();
            int face = isHovered() ? 0xFFD2D2D2 : 0xFFC6C6C6;
            graphics.fill(x, y, x + width, y + 20, 0xFF373737);
            graphics.fill(x + 1, y + 20, x + width - 1, y + 21, 0xFF373737);
            graphics.fill(x + 2, y + 21, x + width - 2, y + 22, 0xFF373737);
            graphics.fill(x + 1, y + 1, x + width - 1, y + 19, face);
            graphics.fill(x + 2, y + 19, x + width - 2, y + 20, face);
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 0xFFFFFFFF);
            graphics.fill(x + 1, y + 2, x + 2, y + 19, 0xFFFFFFFF);
            graphics.fill(x + width - 2, y + 2, x + width - 1, y + 19, 0xFF555555);
            graphics.fill(x + 2, y + 19, x + width - 2, y + 20, 0xFF555555);
            graphics.fill(x + 3, y + 20, x + width - 3, y + 21, 0xFF8B8B8B);
        }
    }
}
