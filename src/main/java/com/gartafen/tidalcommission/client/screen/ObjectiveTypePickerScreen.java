/*
 * A modal picker that lists registered objective types filtered by a search query, eight per page,
 * as buttons. Choosing one passes its serialized id to the selection consumer and returns to the
 * parent screen. All geometry is designed on a 520×340 canvas: computeLayout derives a scale and a
 * centred origin, sx/sy/sw/sh map widget bounds, and render applies the same transform to the
 * backdrop. Search and paging change query or page and call rebuildWidgets, which runs init again.
 * The query only changes when the Search button is pressed.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.api.objective.CommissionObjectiveType;
import com.gartafen.tidalcommission.api.objective.CommissionObjectiveTypes;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Paged, searchable objective-type picker for a 520×340 commission-board frame.
 */
final class ObjectiveTypePickerScreen extends Screen {
    private static final int DESIGN_W = 520;
    private static final int DESIGN_H = 340;
    private static final int MARGIN = 14;
    /**
     * Entries per page; rows are laid out 27 design units apart from y 82.
     */
    private static final int ROWS = 8;

    private final Screen parent;
    private final Consumer<String> selection;
    /**
     * Last applied query; blank matches every type. The search box is refilled with it on each
     * rebuild.
     */
    private String query = "";
    /**
     * Zero-based; shown to the player as page + 1.
     */
    private int page;
    private float layoutScale = 1F;
    private int originX;
    private int originY;
    private EditBox searchBox;

    ObjectiveTypePickerScreen(Screen parent, Consumer<String> selection) {
        super(Component.translatable("screen.tidalcommission.editor.type_picker"));
        this.parent = parent;
        this.selection = selection;
    }

    @Override
    protected void init() {
        computeLayout();
        searchBox = new EditBox(font, sx(MARGIN * 2), sy(48), sw(356), sh(20),
                Component.translatable("screen.tidalcommission.editor.search"));
        searchBox.setMaxLength(80);
        searchBox.setValue(query);
        addRenderableWidget(searchBox);
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.search"), button -> {
            // Resets to the first page because the old page may lie past the end of the new result
            // list.
            query = searchBox.getValue().trim();
            page = 0;
            rebuildWidgets();
        }).bounds(sx(MARGIN * 2 + 366), sy(48), sw(98), sh(20)).build());

        List<CommissionObjectiveType> filtered = filteredTypes();
        int start = page * ROWS;
        // For example, 10 matches on page 1 gives start 8 and two entry buttons.
        for (int i = 0; i < ROWS && start + i < filtered.size(); i++) {
            CommissionObjectiveType type = filtered.get(start + i);
            Component label = Component.translatable("screen.tidalcommission.editor.type_picker_entry",
                    Component.translatable(type.translationKey()), type.serializedId());
            addRenderableWidget(Button.builder(label, button -> {
                // Reports the choice before returning to the parent, so the parent sees the new
                // value when it is shown again.
                selection.accept(type.serializedId());
                Minecraft.getInstance().setScreen(parent);
            }).bounds(sx(MARGIN * 2), sy(82 + i * 27), sw(DESIGN_W - MARGIN * 4), sh(22)).build());
        }

        int pages = pageCount(filtered.size());
        Button previous = addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.previous"), button -> {
            page = Math.max(0, page - 1);
            rebuildWidgets();
        }).bounds(sx(MARGIN * 2), sy(306), sw(86), sh(22)).build());
        // Both paging buttons are built every time; only their active flags change at the list
        // ends.
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.next"), button -> {
            // pages is taken at this init; each query or page change rebuilds the widgets, so it
            // matches the current list.
            page = Math.min(pages - 1, page + 1);
            rebuildWidgets();
        }).bounds(sx(MARGIN * 2 + 96), sy(306), sw(86), sh(22)).build());
        next.active = page + 1 < pages;
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.return"),
                button -> Minecraft.getInstance().setScreen(parent)).bounds(sx(DESIGN_W - MARGIN * 2 - 86), sy(306), sw(86), sh(22)).build());
    }

    private List<CommissionObjectiveType> filteredTypes() {
        // Case-insensitive substring match against the serialized id and the translated name;
        // Locale.ROOT keeps lowercasing independent of the system locale.
        String query = this.query.toLowerCase(Locale.ROOT);
        return CommissionObjectiveTypes.values().stream()
                .filter(type -> query.isBlank()
                        || type.serializedId().toLowerCase(Locale.ROOT).contains(query)
                        || Component.translatable(type.translationKey()).getString().toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    private int pageCount(int size) {
        // Ceiling division with a minimum of one page: 17 matches give (17 + 7) / 8 = 3, and 0
        // matches give 1.
        return Math.max(1, (size + ROWS - 1) / ROWS);
    }

    private void computeLayout() {
        float availableWidth = Math.max(1, width - MARGIN * 2);
        float availableHeight = Math.max(1, height - MARGIN * 2);
        // The design is fitted to both dimensions, with a floor of 0.10. At 854×480, the scale is
        // min(826 / 520, 452 / 340) ≈ 1.329 and the origin is (81, 14).
        layoutScale = Math.max(0.10F, Math.min(availableWidth / DESIGN_W, availableHeight / DESIGN_H));
        originX = (width - Math.round(DESIGN_W * layoutScale)) / 2;
        originY = (height - Math.round(DESIGN_H * layoutScale)) / 2;
    }

    private int sx(int designX) { return originX + Math.round(designX * layoutScale); }
    private int sy(int designY) { return originY + Math.round(designY * layoutScale); }
    /**
     * Sizes are at least 1 so widgets never collapse at tiny scales.
     */
    private int sw(int designWidth) { return Math.max(1, Math.round(designWidth * layoutScale)); }
    private int sh(int designHeight) { return Math.max(1, Math.round(designHeight * layoutScale)); }

    @Override
    protected void renderBlurredBackground(float partialTick) {
        // No background blur.
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn in render.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dim everything behind the panel.
        graphics.fill(0, 0, width, height, 0xCC000000);
        // Uses the same origin and scale as the widget bounds so the panel lines up with the
        // buttons; super.render then draws the widgets on top.
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0.0F);
        graphics.pose().scale(layoutScale, layoutScale, 1.0F);
        // Three nested fills form an outer rim, a border and the inner panel.
        graphics.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7);
        graphics.fill(4, 4, DESIGN_W - 4, DESIGN_H - 4, 0xFFB79363);
        graphics.fill(10, 10, DESIGN_W - 10, DESIGN_H - 10, 0xFFE8D7B2);
        graphics.drawString(font, title, 28, 24, 0xFF2D2117, false);
        List<CommissionObjectiveType> filtered = filteredTypes();
        // Recomputes the filter every frame to show the page count.
        graphics.drawString(font, Component.translatable("screen.tidalcommission.editor.page", page + 1, pageCount(filtered.size())), 224, 312, 0xFF6A5440, false);
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Escape goes back to the parent without calling the selection consumer.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Opening the picker does not pause the game.
        return false;
    }
}
