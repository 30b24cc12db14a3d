/*
 * Shows a client-side view of commission data held in one NBT compound snapshot, with a journal
 * view of finished entries and a codex view of progress and milestones. The snapshot is copied on
 * construction and on update, and every read goes through small helpers that fall back to empty
 * lists or zero defaults. Widgets are thrown away and rebuilt by rebuildControls whenever the
 * view, journal filter, page, data or window size changes, so button state always mirrors the
 * current fields. Layout is recomputed from the window size on each call, and all positions are
 * offsets in the 1792x1024 artwork space scaled to the panel.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.task.model.TaskSource;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Commission codex screen with two views: the journal of finished commissions, and the codex with
 * total completed, next milestone, milestone rewards and claiming.
 */
public final class CommissionCodexScreen extends Screen {
    /**
     * The whole texture is stretched onto the panel, because the blit passes the panel size as
     * both the drawn size and the texture size.
     */
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("tidalcommission",
            "textures/gui/commission_codex_ui_candidate_01.png");
    private static final ResourceLocation BUTTON_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission",
            "textures/gui/codex_button_clean.png");
    /**
     * Logical artwork size; every Layout offset is given in these units and mapped to screen
     * pixels by sx and sy.
     */
    private static final int TEX_W = 1792;
    private static final int TEX_H = 1024;
    /**
     * Source size of the button frame, scaled to each button's own width and height when drawn.
     */
    private static final int BUTTON_TEX_W = 256;
    private static final int BUTTON_TEX_H = 64;
    /**
     * ARGB text colours; the FF alpha byte makes them opaque.
     */
    private static final int TEXT = 0xFF2B2118;
    private static final int MUTED = 0xFF6D5743;
    private static final int GOOD = 0xFF2F7D2A;
    private static final int WARN = 0xFFA6482D;
    /**
     * Alpha 0xAA darkens the world behind the panel without fully hiding it.
     */
    private static final int BACKDROP = 0xAA000000;

    /**
     * Private copy of the snapshot; missing keys read as zero, false or empty through the NBT
     * getters.
     */
    private CompoundTag data;
    private Component message;
    /**
     * Zero-based page index shared by both views, kept in range by clampPage and reset to 0 on
     * view or filter changes.
     */
    private int page;
    private View view = View.JOURNAL;
    private JournalFilter journalFilter = JournalFilter.ALL;

    public CommissionCodexScreen(CompoundTag data, Component message) {
        super(Component.translatable("screen.tidalcommission.codex.title"));
        // Copying keeps later changes to the caller's tag from altering what is shown.
        this.data = data == null ? new CompoundTag() : data.copy();
        this.message = message == null ? Component.empty() : message;
    }

    /**
     * Replaces the shown data and message, and rebuilds the controls if the screen is open.
     */
    public void update(CompoundTag data, Component message) {
        this.data = data == null ? new CompoundTag() : data.copy();
        this.message = message == null ? Component.empty() : message;
        // The new lists may be shorter, so the page is clamped before controls that depend on it
        // are rebuilt.
        clampPage();
        // Before init the screen has no client, and init will build the controls later anyway.
        if (minecraft != null) rebuildControls();
    }

    @Override protected void init() {
        // init runs on open and on every resize, so rebuilding here recomputes all widget
        // positions for the new size.
        rebuildControls();
    }

    @Override public boolean isPauseScreen() {
        return false;
    }

    /**
     * super.render runs after the panel is drawn, so a background pass there would paint over it;
     * leaving this empty keeps the panel visible.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key or the board key closes the screen; every other key, Escape included,
        // goes to the default handling.
        if (minecraft != null && (minecraft.options.keyInventory.matches(keyCode, scanCode) || ClientHooks.matchesOpenBoardKey(keyCode,
                scanCode))) {
            minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: backdrop, panel art, title, view body, message, and widgets last
        // through super.render so buttons sit on top.
        g.fill(0, 0, width, height, BACKDROP);
        Layout layout = layout();
        g.blit(BACKGROUND, layout.x(), layout.y(), 0, 0, layout.width(), layout.height(), layout.width(), layout.height());
        int titleX = layout.x() + layout.sx(70);
        int titleY = layout.y() + layout.sy(54);
        g.drawString(font, title, titleX, titleY, TEXT, false);

        if (view == View.JOURNAL) {
            drawJournal(g, layout);
        } else {
            // With the codex disabled only a warning is drawn, but super.render still runs so the
            // tabs and board button stay usable.
            if (!data.getBoolean("enabled")) {
                g.drawString(font, Component.translatable("screen.tidalcommission.codex.disabled"), layout.leftTextX(),
                        layout.leftTextY(), WARN, false);
                super.render(g, mouseX, mouseY, partialTick);
                return;
            }
            drawSummary(g, layout);
            drawMilestones(g, layout);
        }
        // The message is only shown in the codex view, below the summary.
        if (view == View.CODEX && !message.getString().isBlank()) {
            g.drawWordWrap(font, message, layout.leftTextX(), layout.y() + layout.sy(790), layout.summaryTextW(), WARN);
        }
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * The count lines always cover the whole journal, while the rows come from the filtered list
     * and follow the current filter.
     */
    private void drawJournal(GuiGraphics g, Layout layout) {
        ListTag entries = journal();
        ListTag visibleEntries = filteredJournal();
        int summaryX = layout.leftTextX();
        int summaryY = layout.leftTextY();
        g.drawString(font,
                Component.translatable("screen.tidalcommission.journal.count", entries.size()), summaryX, summaryY, TEXT, false);
        g.drawString(font,
                Component.translatable("screen.tidalcommission.journal.success_count", journalResultCount(entries, "success")),
                summaryX, summaryY + layout.sy(50), GOOD, false);
        g.drawString(font,
                Component.translatable("screen.tidalcommission.journal.failure_count", journalResultCount(entries, "failure")),
                summaryX, summaryY + layout.sy(92), WARN, false);
        g.drawString(font,
                Component.translatable("screen.tidalcommission.journal.abandoned_count", journalResultCount(entries, "abandoned")),
                summaryX, summaryY + layout.sy(134), 0xFF9A6A28, false);
        g.drawWordWrap(font, Component.translatable("screen.tidalcommission.journal.finished_only"), summaryX,
                layout.journalHintY(), layout.journalHintW(), MUTED);
        if (visibleEntries.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("screen.tidalcommission.journal.empty"),
                    layout.rightPageCenterX(), layout.y() + layout.sy(410), MUTED);
            return;
        }
        // With 12 filtered entries and 5 rows, page 1 starts at 5 and shows min(5, 7) = 5 rows,
        // and page 2 starts at 10 and shows 2.
        int start = page * journalVisibleRows();
        int count = Math.min(journalVisibleRows(), visibleEntries.size() - start);
        for (int i = 0; i < count; i++) {
            CompoundTag entry = visibleEntries.getCompound(start + i);
            int rowTop = layout.entryRowTop(i);
            int textX = layout.entryTextX();
            int resultX = layout.entryResultX();
            String brief = entry.getString("brief");
            // A blank brief falls back to the task id; plainSubstrByWidth cuts the text to the
            // column width with no ellipsis.
            if (brief.isBlank()) brief = entry.getString("taskId");
            g.drawString(font, Component.literal(font.plainSubstrByWidth(brief, layout.entryBriefW())),
                    textX, rowTop + layout.sy(22), TEXT, false);
            Component source = TaskUiHelper.sourceDisplay(TaskSource.fromId(entry.getString("source")));
            g.drawString(font, Component.translatable("screen.tidalcommission.journal.meta", source,
                    entry.getInt("tier")), textX, rowTop + layout.sy(66), MUTED, false);
            Component result = journalResult(entry.getString("result"));
            int resultColor = journalResultColor(entry.getString("result"));
            g.drawString(font, result, resultX, rowTop + layout.sy(22), resultColor, false);
            g.drawString(font, Component.translatable("screen.tidalcommission.journal.day",
                    entry.getLong("gameDay")), resultX, rowTop + layout.sy(66), MUTED, false);
            g.renderItem(new ItemStack(journalResultItem(entry.getString("result"))), layout.entryIconX(),
                    layout.entryIconY(i));
        }
        if (pageCount(layout) > 1) {
            g.drawCenteredString(font, Component.translatable("screen.tidalcommission.codex.page",
                    page + 1, pageCount(layout)), layout.rightPageCenterX(), layout.pageY(), MUTED);
        }
    }

    /**
     * Counts only exact matches, so an entry with any other result string adds to none of the
     * three totals.
     */
    private int journalResultCount(ListTag entries, String result) {
        int count = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (result.equals(entries.getCompound(i).getString("result"))) count++;
        }
        return count;
    }

    /**
     * The three result switches share their keys; any value other than success or abandoned, the
     * empty string included, gets failure styling, so a new result needs a case in all three.
     */
    private Item journalResultItem(String result) {
        return switch (result) {
            case "success" -> Items.EMERALD;
            case "abandoned" -> Items.CLOCK;
            default -> Items.REDSTONE;
        };
    }

    private Component journalResult(String result) {
        return switch (result) {
            case "success" -> Component.translatable("screen.tidalcommission.journal.success");
            case "abandoned" -> Component.translatable("screen.tidalcommission.journal.abandoned");
            default -> Component.translatable("screen.tidalcommission.journal.failure");
        };
    }

    private int journalResultColor(String result) {
        return switch (result) {
            case "success" -> GOOD;
            case "abandoned" -> 0xFF9A6A28;
            default -> WARN;
        };
    }

    /**
     * Draws the total, the next target, and a bar showing progress toward that target.
     */
    private void drawSummary(GuiGraphics g, Layout layout) {
        int x = layout.leftTextX();
        int y = layout.leftTextY();
        int barMaxWidth = layout.summaryW();
        int total = data.getInt("totalCompleted");
        g.drawString(font, Component.translatable("screen.tidalcommission.codex.total_completed", total), x, y, TEXT, false);

        int nextCompleted = data.getInt("nextCompleted");
        // A nextCompleted of zero or less is read as every milestone being claimed.
        Component next = nextCompleted > 0
                ? Component.translatable("screen.tidalcommission.codex.next", nextCompleted, data.getInt("nextRemaining"))
                : Component.translatable("screen.tidalcommission.codex.all_claimed");
        g.drawWordWrap(font, next, x, y + layout.sy(34), layout.summaryTextW(), MUTED);

        int progressTop = layout.progressY();
        int progressX = layout.progressX();
        int progressW = layout.progressW();
        // The bar is at least 5 pixels tall, so it stays visible on small panels.
        int progressH = Math.max(5, layout.sy(10));
        g.fill(progressX, progressTop, progressX + progressW, progressTop + progressH, 0xFF846746);
        if (nextCompleted > 0) {
            // Integer share of the bar: with total 7, target 10 and a 70 pixel bar, 7 * 70 / 10 =
            // 49 pixels are filled; the result is clamped to 0..progressW.
            int filled = Math.min(progressW, Math.max(0, total * progressW / nextCompleted));
            g.fill(progressX, progressTop, progressX + filled, progressTop + progressH, 0xFF5F9C45);
        } else {
            // With no next target the bar is drawn full.
            g.fill(progressX, progressTop, progressX + progressW, progressTop + progressH, 0xFF5F9C45);
        }
        g.drawWordWrap(font, Component.translatable("screen.tidalcommission.codex.summary_hint"), x, layout.hintY(),
                layout.summaryTextW(), MUTED);
    }

    /**
     * Milestone rows use the same five row slots and page size as journal rows.
     */
    private void drawMilestones(GuiGraphics g, Layout layout) {
        int x = layout.entryTextX();
        ListTag milestones = milestones();
        if (milestones.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("screen.tidalcommission.codex.no_milestone"),
                    layout.rightPageCenterX(), layout.y() + layout.sy(410), MUTED);
            return;
        }
        int start = page * layout.visibleRows();
        int count = Math.min(layout.visibleRows(), milestones.size() - start);
        for (int i = 0; i < count; i++) {
            CompoundTag milestone = milestones.getCompound(start + i);
            int rowTop = layout.entryRowTop(i);
            int titleY = rowTop + layout.sy(22);
            int rewardY = rowTop + layout.sy(66);
            int statusX = layout.milestoneStatusX();
            g.drawString(font, Component.translatable("screen.tidalcommission.codex.milestone",
                    milestone.getInt("completed")), x, titleY, TEXT, false);
            g.drawString(font, rewardText(milestone, layout.entryBriefW()), x, rewardY, MUTED, false);

            // Status takes the first match: claimed badge, then claimable, then plain progress
            // such as "7/10" from the snapshot total and the milestone threshold.
            Component status = milestone.getBoolean("claimed")
                    ? Component.translatable("screen.tidalcommission.codex.claimed_badge")
                    : milestone.getBoolean("claimable")
                    ? Component.translatable("screen.tidalcommission.codex.claimable")
                    : Component.literal(data.getInt("totalCompleted") + "/" + milestone.getInt("completed"));
            // Colour follows the claimable flag alone, whichever text was chosen.
            int statusColor = milestone.getBoolean("claimable") ? GOOD : MUTED;
            g.drawString(font, status, statusX, titleY, statusColor, false);
            drawMilestoneRewardIcon(g, milestone, layout.entryIconX(), layout.entryIconY(i));
        }
        if (pageCount(layout) > 1) {
            g.drawCenteredString(font, Component.translatable("screen.tidalcommission.codex.page",
                    page + 1, pageCount(layout)), layout.rightPageCenterX(), layout.pageY(), MUTED);
        }
    }

    private void drawMilestoneRewardIcon(GuiGraphics g, CompoundTag milestone, int x, int y) {
        // A list holding any element type other than compound reads as empty.
        ListTag rewards = milestone.getList("rewards", Tag.TAG_COMPOUND);
        if (rewards.isEmpty()) return;
        // Only the first reward's item is shown as the row icon
        CompoundTag reward = rewards.getCompound(0);
        // An unparsable id gives null and an unknown one gives air from the registry, and either
        // way no icon is drawn.
        ResourceLocation id = ResourceLocation.tryParse(reward.getString("item"));
        Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) return;
        ItemStack stack = new ItemStack(item);
        g.renderItem(stack, x, y);
        // min values of zero or below count as 1, and the count label appears only when it is
        // above 1.
        int count = Math.max(1, reward.getInt("min"));
        g.renderItemDecorations(font, stack, x, y, count > 1 ? String.valueOf(count) : null);
    }

    /**
     * Every widget is removed and recreated, so each active flag and captured value reflects the
     * state at this call.
     */
    private void rebuildControls() {
        clearWidgets();
        Layout layout = layout();
        // pageCount depends on the view and filter, so the page is clamped before page buttons are
        // decided.
        clampPage();
        int tabY = layout.y() + layout.sy(62);
        int tabW = layout.sx(255);
        int tabH = Math.max(20, layout.sy(48));
        Button journalTab = new CodexButton(layout.x() + layout.sx(590), tabY, tabW, tabH,
                Component.translatable("screen.tidalcommission.tab.journal"), b -> switchView(View.JOURNAL), true);
        // The tab for the current view is disabled, which marks it as selected.
        journalTab.active = view != View.JOURNAL;
        addRenderableWidget(journalTab);
        Button codexTab = new CodexButton(layout.x() + layout.sx(900), tabY, tabW, tabH,
                Component.translatable("screen.tidalcommission.tab.codex"), b -> switchView(View.CODEX), true);
        codexTab.active = view != View.CODEX;
        addRenderableWidget(codexTab);

        if (view == View.JOURNAL) {
            addJournalFilterButtons(layout);
            // In the journal view the board button takes the bottom-right slot without a frame; in
            // the codex view it moves to the left page with a frame and the claim button takes
            // that slot.
            addRenderableWidget(new CodexButton(layout.returnX(), layout.returnY(), layout.returnW(),
                    layout.returnH(), Component.translatable("screen.tidalcommission.tab.board"),
                    b -> ClientHooks.openCommissionScreen(), false));
        } else {
            addRenderableWidget(new CodexButton(layout.boardX(), layout.boardY(), layout.boardW(),
                    layout.returnH(), Component.translatable("screen.tidalcommission.tab.board"),
                    b -> ClientHooks.openCommissionScreen(), true));
        }
        if (view == View.CODEX && data.getBoolean("enabled")) {
            // The value is fixed when the button is built, so the claim targets the first
            // claimable milestone on the page shown at that time; paging rebuilds the button.
            int claimable = firstClaimableOnPage(layout);
            Button claimButton = new CodexButton(layout.returnX(), layout.returnY(), layout.returnW(),
                    layout.returnH(), Component.translatable("screen.tidalcommission.codex.claim"),
                    b -> ClientHooks.claimCommissionCodexMilestone(claimable), false);
            // A zero means no claimable milestone on this page, which disables the button.
            claimButton.active = claimable > 0;
            addRenderableWidget(claimButton);
        }
        if (pageCount(layout) > 1) {
            addRenderableWidget(new CodexButton(layout.pagePrevX(), layout.pageButtonY(), layout.pageButtonW(),
                    layout.pageButtonH(), Component.translatable("screen.tidalcommission.codex.prev"), b -> {
                // Both page buttons clamp into range and rebuild so the claim target and active
                // flags follow the new page.
                page = Math.max(0, page - 1);
                rebuildControls();
            }, true));
            addRenderableWidget(new CodexButton(layout.pageNextX(), layout.pageButtonY(), layout.pageButtonW(),
                    layout.pageButtonH(), Component.translatable("screen.tidalcommission.codex.next_page"),
                    b -> {
                page = Math.min(pageCount(layout) - 1, page + 1);
                rebuildControls();
            }, true));
        }
    }

    private void addJournalFilterButtons(Layout layout) {
        // Lays out a 2x2 grid: all and success on the top row, failure and abandoned below, with
        // gaps scaled from the artwork.
        int x = layout.x() + layout.sx(164);
        int y = layout.y() + layout.sy(760);
        int w = layout.sx(150);
        int h = Math.max(18, layout.sy(48));
        int gapX = layout.sx(22);
        int gapY = layout.sy(22);
        addJournalFilterButton(x, y, w, h, JournalFilter.ALL, "screen.tidalcommission.journal.filter_all");
        addJournalFilterButton(x + w + gapX, y, w, h, JournalFilter.SUCCESS,
                "screen.tidalcommission.journal.filter_success");
        addJournalFilterButton(x, y + h + gapY, w, h, JournalFilter.FAILURE,
                "screen.tidalcommission.journal.filter_failure");
        addJournalFilterButton(x + w + gapX, y + h + gapY, w, h, JournalFilter.ABANDONED,
                "screen.tidalcommission.journal.filter_abandoned");
    }

    private void addJournalFilterButton(int x, int y, int w, int h, JournalFilter filter,
            String translationKey) {
        Button button = new CodexButton(x, y, w, h, Component.translatable(translationKey),
                b -> switchJournalFilter(filter), true);
        // The selected filter's button is disabled to show the current choice.
        button.active = journalFilter != filter;
        addRenderableWidget(button);
    }

    /**
     * The early return skips a rebuild when the filter is unchanged; the page resets because the
     * filtered list length differs.
     */
    private void switchJournalFilter(JournalFilter next) {
        if (journalFilter == next) return;
        journalFilter = next;
        page = 0;
        rebuildControls();
    }

    /**
     * Same pattern as the filter switch: no-op for the current view, otherwise reset to the first
     * page and rebuild.
     */
    private void switchView(View next) {
        if (view == next) return;
        view = next;
        page = 0;
        rebuildControls();
    }

    /**
     * Returns the completed count of the first claimable milestone on the current page, or 0 if there is none.
     */
    private int firstClaimableOnPage(Layout layout) {
        ListTag milestones = milestones();
        // Only rows on the current page are checked, in list order.
        int start = page * layout.visibleRows();
        int count = Math.min(layout.visibleRows(), milestones.size() - start);
        for (int i = 0; i < count; i++) {
            CompoundTag milestone = milestones.getCompound(start + i);
            if (milestone.getBoolean("claimable")) return milestone.getInt("completed");
        }
        return 0;
    }

    private void clampPage() {
        Layout layout = layout();
        // pageCount is never below 1, so the result lies in 0..pageCount-1; page 3 with 2 pages
        // becomes 1, and a negative page becomes 0.
        page = Math.max(0, Math.min(page, pageCount(layout) - 1));
    }

    private int pageCount(Layout layout) {
        // Rows per page is at least 1 in both branches, so the ceiling division below never
        // divides by zero.
        int rows = view == View.JOURNAL
                ? journalVisibleRows()
                : Math.max(1, layout.visibleRows());
        int size = view == View.JOURNAL ? filteredJournal().size() : milestones().size();
        // Ceiling division: 12 entries at 5 rows give (12 + 4) / 5 = 3 pages, and an empty list
        // gives 0, raised to 1.
        return Math.max(1, (size + rows - 1) / rows);
    }

    private ListTag milestones() {
        // A missing key, or one that is not a list, yields a fresh empty list.
        return data.contains("milestones", Tag.TAG_LIST) ? data.getList("milestones", Tag.TAG_COMPOUND) : new ListTag();
    }

    private ListTag journal() {
        return data.contains("journal", Tag.TAG_LIST) ? data.getList("journal", Tag.TAG_COMPOUND) : new ListTag();
    }

    /**
     * Builds a new list of copies on every call, including each call from pageCount, so filter
     * results are never cached.
     */
    private ListTag filteredJournal() {
        ListTag filtered = new ListTag();
        ListTag entries = journal();
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            if (journalFilter.matches(entry.getString("result"))) {
                filtered.add(entry.copy());
            }
        }
        return filtered;
    }

    private int journalVisibleRows() {
        // Five rows, matching the five slots in Layout.entryRowLogicalTop.
        return 5;
    }

    /**
     * Joins rewards as "name xmin" with ", ", for example "Bread x2, Emerald x3", then cuts the
     * line to maxWidth; here min is shown as stored, even when 0.
     */
    private Component rewardText(CompoundTag milestone, int maxWidth) {
        ListTag rewards = milestone.getList("rewards", Tag.TAG_COMPOUND);
        if (rewards.isEmpty()) return Component.translatable("screen.tidalcommission.codex.rewards_empty");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < rewards.size(); i++) {
            CompoundTag reward = rewards.getCompound(i);
            if (i > 0) builder.append(", ");
            builder.append(rewardName(reward));
            builder.append(" x").append(reward.getInt("min"));
        }
        return Component.literal(font.plainSubstrByWidth(builder.toString(), maxWidth));
    }

    /**
     * Name priority: a non-blank display string, then the registered item's hover name, then the
     * raw item id text.
     */
    private String rewardName(CompoundTag reward) {
        String display = reward.getString("display");
        if (!display.isBlank()) return display;
        ResourceLocation id = ResourceLocation.tryParse(reward.getString("item"));
        Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
        return item == Items.AIR ? reward.getString("item") : new ItemStack(item).getHoverName().getString();
    }

    /**
     * Button drawn with the codex frame art, or as text only over the panel when drawFrame is
     * false.
     */
    private final class CodexButton extends Button {
        private final boolean drawFrame;

        private CodexButton(int x, int y, int width, int height, Component message, OnPress onPress, boolean drawFrame) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.drawFrame = drawFrame;
        }

        @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            if (drawFrame) {
                // Scaling by width / 256 and height / 64 makes the frame texture fill the button
                // exactly; push and pop keep the transform from leaking to later drawing.
                float scaleX = this.getWidth() / (float) BUTTON_TEX_W;
                float scaleY = this.getHeight() / (float) BUTTON_TEX_H;
                g.pose().pushPose();
                g.pose().translate(this.getX(), this.getY(), 0);
                g.pose().scale(scaleX, scaleY, 1.0f);
                g.blit(BUTTON_TEXTURE, 0, 0, 0, 0, BUTTON_TEX_W, BUTTON_TEX_H, BUTTON_TEX_W, BUTTON_TEX_H);
                g.pose().popPose();
            }
            // Text is light when active, dimmed when inactive, and white when active and hovered
            // or focused.
            int color = active ? 0xFFEFE6D2 : 0xFF8F806C;
            if (active && isHoveredOrFocused()) color = 0xFFFFFFFF;
            g.drawCenteredString(font, getMessage(), this.getX() + this.getWidth() / 2,
                    this.getY() + (this.getHeight() - font.lineHeight) / 2,
                    color);
        }
    }

    /**
     * Fits the artwork in the window minus a 28 pixel margin: at 854x480, 826/1792 = 0.461 and
     * 452/1024 = 0.441, the smaller is clamped to 0.40, giving a 717x410 panel at (68, 35).
     */
    private Layout layout() {
        int maxW = Math.max(300, width - 28);
        int maxH = Math.max(180, height - 28);
        double scale = Math.min(maxW / (double) TEX_W, maxH / (double) TEX_H);
        scale = Math.min(0.40, Math.max(0.18, scale));
        // The minimum sizes can make the panel larger than a very small window, and centring then
        // gives negative coordinates.
        int panelW = Math.max(320, (int) Math.round(TEX_W * scale));
        int panelH = Math.max(183, (int) Math.round(TEX_H * scale));
        int x = (width - panelW) / 2;
        int y = (height - panelH) / 2;
        int pad = Math.max(18, (int) Math.round(panelW * 0.085));
        int summaryW = Math.max(120, (int) Math.round(panelW * 0.22));
        int summaryH = Math.max(120, (int) Math.round(panelH * 0.64));
        int milestoneX = x + (int) Math.round(panelW * 0.365);
        int milestoneY = y + (int) Math.round(panelH * 0.172);
        int milestoneW = (int) Math.round(panelW * 0.54);
        int milestoneH = (int) Math.round(panelH * 0.66);
        int rowH = Math.max(34, (int) Math.round(panelH * 0.105));
        // Fixed at five to match the five row slots.
        int visibleRows = 5;
        return new Layout(x, y, panelW, panelH, pad, summaryW, summaryH, milestoneX, milestoneW, milestoneY, milestoneH,
                rowH, visibleRows);
    }

    private enum View {
        JOURNAL,
        CODEX
    }

    private enum JournalFilter {
        /**
         * ALL carries an empty result, but matches never compares it because ALL accepts every
         * value.
         */
        ALL(""),
        SUCCESS("success"),
        FAILURE("failure"),
        ABANDONED("abandoned");

        private final String result;

        JournalFilter(String result) {
            this.result = result;
        }

        boolean matches(String value) {
            return this == ALL || result.equals(value);
        }
    }

    /**
     * Holds the panel rectangle for one layout pass; the named positions are artwork offsets
     * mapped through sx and sy.
     */
    private record Layout(
            int x, int y, int width, int height, int pad, int summaryW, int summaryH,
            int milestoneX, int milestoneW, int milestoneY, int milestoneH, int rowH,
            int visibleRows
    ) {
        /**
         * Maps an artwork x offset to panel pixels: with a 717 pixel panel, sx(700) = round(717 *
         * 700 / 1792) = 280.
         */
        int sx(int originalX) {
            return Math.round(width * originalX / (float) TEX_W);
        }

        /**
         * Same mapping for y, using the panel height against the 1024 artwork height.
         */
        int sy(int originalY) {
            return Math.round(height * originalY / (float) TEX_H);
        }

        int leftTextX() {
            return x + sx(205);
        }

        int leftTextY() {
            return y + sy(345);
        }

        int progressX() {
            return x + sx(163);
        }

        int progressY() {
            return y + sy(460);
        }

        int progressW() {
            return sx(350);
        }

        int summaryTextW() {
            return sx(335);
        }

        int journalHintY() {
            return y + sy(645);
        }

        int journalHintW() {
            return sx(280);
        }

        int hintY() {
            return y + sy(500);
        }

        int entryRowTop(int index) {
            return y + sy(entryRowLogicalTop(index));
        }

        int entryTextX() {
            return x + sx(700);
        }

        int entryResultX() {
            return x + sx(1260);
        }

        int milestoneStatusX() {
            return x + sx(1290);
        }

        int entryBriefW() {
            return sx(500);
        }

        int entryIconX() {
            // Subtracting 8 centres a 16x16 item icon on the artwork point.
            return x + sx(1554) - 8;
        }

        int entryIconY(int index) {
            // The icon centre sits 54 artwork units below the row top, placing it mid-row.
            return y + sy(entryRowLogicalTop(index) + 54) - 8;
        }

        int rightPageCenterX() {
            return x + sx(1080);
        }

        private int entryRowLogicalTop(int index) {
            // The five row tops are 132 artwork units apart, and an index outside 0..4 is clamped
            // to the nearest slot.
            int[] rows = {134, 266, 398, 530, 662};
            return rows[Math.max(0, Math.min(index, rows.length - 1))];
        }

        int returnX() {
            return x + sx(1328);
        }

        int returnY() {
            return y + sy(838);
        }

        int returnW() {
            return sx(310);
        }

        int returnH() {
            return sy(78);
        }

        int boardX() {
            return x + sx(205);
        }

        int boardY() {
            return y + sy(800);
        }

        int boardW() {
            return sx(260);
        }

        int pageY() {
            return y + sy(785);
        }

        int pageButtonY() {
            // Page buttons sit just below the top of the bottom-right slot, shifted down 18
            // artwork units.
            return returnY() + sy(18);
        }

        int pageButtonW() {
            return sx(108);
        }

        int pageButtonH() {
            return sy(38);
        }

        int pagePrevX() {
            // Previous and next sit to the left of the bottom-right slot, 260 and 140 artwork
            // units back, so they clear the button there.
            return returnX() - sx(260);
        }

        int pageNextX() {
            return returnX() - sx(140);
        }
    }
}
