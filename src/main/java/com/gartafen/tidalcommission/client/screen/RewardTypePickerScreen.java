/*
 * Lists the registered commission reward types as a searchable list with eight rows per page.
 * Clicking an entry passes its serialized id to the selection callback and returns to the parent
 * screen. Everything is built as real widgets placed through sx/sy/sw/sh, which map 520x340 design
 * coordinates into scaled screen pixels. The panel behind them is drawn under the same scale in
 * render. Search and paging only update query and page and then call rebuildWidgets, which reruns
 * init and rebuilds the entry buttons from filteredTypes.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.api.reward.CommissionRewardType;
import com.gartafen.tidalcommission.api.reward.CommissionRewardTypes;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class RewardTypePickerScreen extends Screen {
    private static final int DESIGN_W = 520;
    private static final int DESIGN_H = 340;
    private static final int MARGIN = 14;
    private static final int ROWS = 8;

    private final Screen parent;
    private final Consumer<String> selection;
    /**
     * The committed search text. The box is refilled from this on every rebuild, so typed text
     * persists across a rebuild only after the Search button commits it.
     */
    private String query = "";
    private int page;
    private float layoutScale = 1.0F;
    private int originX;
    private int originY;
    private EditBox searchBox;

    RewardTypePickerScreen(Screen parent, Consumer<String> selection) {
        super(Component.translatable("screen.tidalcommission.editor.reward_type_picker"));
        this.parent = parent;
        this.selection = selection;
    }

    @Override
    protected void init() {
        this.computeLayout();
        this.searchBox = new EditBox(this.font, this.sx(28), this.sy(48), this.sw(356), this.sh(20),
                Component.translatable("screen.tidalcommission.editor.search"));
        this.searchBox.setHint(Component.translatable("screen.tidalcommission.editor.type_search_hint"));
        this.searchBox.setMaxLength(80);
        this.searchBox.setValue(query);
        this.addRenderableWidget(searchBox);
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.search"), button -> {
            // The page resets to 0 because the old page may lie beyond the new, shorter result
            // list.
            query = searchBox.getValue().trim();
            page = 0;
            this.rebuildWidgets();
        }).bounds(this.sx(394), this.sy(48), this.sw(98), this.sh(20)).build());

        List<CommissionRewardType> filtered = filteredTypes();
        // Example: page 2 shows filtered entries 16 through 23.
        int start = page * ROWS;
        for (int i = 0; i < ROWS && start + i < filtered.size(); i++) {
            CommissionRewardType type = filtered.get(start + i);
            Component label = Component.translatable("screen.tidalcommission.editor.type_picker_entry",
                    Component.translatable(type.translationKey()), type.serializedId());
            this.addRenderableWidget(Button.builder(label, button -> {
                selection.accept(type.serializedId());
                // The callback runs before setScreen, so a parent that rebuilds its widgets on
                // return already sees the new value.
                Minecraft.getInstance().setScreen(parent);
            }).bounds(this.sx(28), this.sy(82 + i * 27), this.sw(464), this.sh(22)).build());
        }
        int pages = pageCount(filtered.size());
        Button previous = Button.builder(Component.translatable("screen.tidalcommission.editor.previous"), button -> {
            page = Math.max(0, page - 1);
            this.rebuildWidgets();
        }).bounds(this.sx(28), this.sy(306), this.sw(86), this.sh(22)).build();
        previous.active = page > 0;
        this.addRenderableWidget(previous);
        Button next = Button.builder(Component.translatable("screen.tidalcommission.editor.next"), button -> {
            // pages is captured when init builds this button. Each rebuild recomputes it, so the
            // clamp matches the current filter.
            page = Math.min(pages - 1, page + 1);
            this.rebuildWidgets();
        }).bounds(this.sx(124), this.sy(306), this.sw(86), this.sh(22)).build();
        next.active = page + 1 < pages;
        this.addRenderableWidget(next);
        this.addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.return"),
                button -> Minecraft.getInstance().setScreen(parent)).bounds(this.sx(406), this.sy(306), this.sw(86), this.sh(22)).build());
    }

    private List<CommissionRewardType> filteredTypes() {
        String needle = query.toLowerCase(Locale.ROOT);
        // An entry matches if the needle appears, case-insensitively, in either its serialized id
        // or its name translated in the current language. A blank needle keeps every type, in the
        // order values() returns them.
        return CommissionRewardTypes.values().stream()
                .filter(type -> needle.isBlank()
                        || type.serializedId().toLowerCase(Locale.ROOT).contains(needle)
                        || Component.translatable(type.translationKey()).getString().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    private int pageCount(int size) {
        // Ceiling division with a minimum of one. Example: 17 types gives (17 + 7) / 8 = 3 pages,
        // and no matches still reads as page 1 of 1.
        return Math.max(1, (size + ROWS - 1) / ROWS);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xCC000000);
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0.0F);
        graphics.pose().scale(layoutScale, layoutScale, 1.0F);
        graphics.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7);
        graphics.fill(4, 4, DESIGN_W - 4, DESIGN_H - 4, 0xFFB79363);
        graphics.fill(10, 10, DESIGN_W - 10, DESIGN_H - 10, 0xFFE8D7B2);
        graphics.drawString(this.font, this.title, 28, 24, 0xFF2D2117, false);
        // The filter runs again each frame only to show the page total.
        graphics.drawString(this.font, Component.translatable("screen.tidalcommission.editor.page",
                page + 1, pageCount(filteredTypes().size())), 224, 312, 0xFF6A5440, false);
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void computeLayout() {
        // Math.max(1, ...) keeps the available area positive, so the scale never comes out zero or
        // negative before the 0.1 floor applies.
        float availableWidth = Math.max(1, this.width - MARGIN * 2);
        float availableHeight = Math.max(1, this.height - MARGIN * 2);
        layoutScale = Math.max(0.1F, Math.min(availableWidth / DESIGN_W, availableHeight / DESIGN_H));
        originX = (this.width - Math.round(DESIGN_W * layoutScale)) / 2;
        originY = (this.height - Math.round(DESIGN_H * layoutScale)) / 2;
    }

    private int sx(int x) { return originX + Math.round(x * layoutScale); }
    private int sy(int y) { return originY + Math.round(y * layoutScale); }
    /**
     * Widths and heights are kept at least 1 pixel so widgets never get zero size at tiny scales.
     */
    private int sw(int value) { return Math.max(1, Math.round(value * layoutScale)); }
    private int sh(int value) { return Math.max(1, Math.round(value * layoutScale)); }

    @Override
    protected void renderBlurredBackground(float partialTick) {}

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
