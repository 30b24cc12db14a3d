/*
 * Shows the mod's task configuration as a paged list split across four tabs: tasks, task lines,
 * sources, and objective or reward types. The constructor copies a CompoundTag snapshot and reads
 * it once into entry records. Those records feed both the row drawing and the per-row buttons.
 * Every change of tab, page, type list or armed delete calls rebuildWidgets, which reruns init, so
 * the buttons always match the current state. Everything is laid out in a fixed 760x430 design
 * space that is scaled and centred to the window. Edits and deletes are passed to ClientHooks or
 * to child editor screens, which receive this screen as their parent.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.client.ClientHooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TaskConfigManagerScreen extends Screen {
    /**
     * Design-space size; every coordinate used in init and the render methods is in this space,
     * and sx, sy, sw and sh convert it to window pixels.
     */
    private static final int DESIGN_W = 760;
    private static final int DESIGN_H = 430;
    /**
     * Minimum gap to the window edge, both subtracted from the usable size and used as a lower
     * bound for the origin.
     */
    private static final int MARGIN_X = 14;
    private static final int MARGIN_Y = 18;
    /**
     * ARGB colours with full alpha, for main text and secondary text.
     */
    private static final int TEXT = 0xFF2D2117;
    private static final int MUTED = 0xFF6A5440;
    /**
     * Rows per page; with a 54 pitch starting at y 92, the fifth row ends at 92 + 4*54 + 46 = 354,
     * above the page label at 374.
     */
    private static final int ROWS = 5;
    /**
     * Static, so a newly opened screen starts on the tab used last; the page and the type sub-list
     * are not remembered.
     */
    private static ManagerTab lastTab = ManagerTab.TASKS;

    /**
     * Owned copy of the caller's tag; it is also handed to the task line screens.
     */
    private final CompoundTag managerData;
    private final List<TaskEntry> tasks = new ArrayList<>();
    private final List<SourceEntry> sources = new ArrayList<>();
    private final List<TaskLineEntry> taskLines = new ArrayList<>();
    private final List<TypeEntry> objectiveTypes = new ArrayList<>();
    private final List<TypeEntry> rewardTypes = new ArrayList<>();
    private ManagerTab tab = lastTab;
    /**
     * Only read on the TYPES tab; it picks between rewardTypes and objectiveTypes, and switchTab
     * leaves it unchanged.
     */
    private boolean showingRewardTypes;
    /**
     * Zero-based page index; the previous and next buttons keep it between 0 and maxPage().
     */
    private int page;
    /**
     * Key of the row whose delete button is armed, one per list; arming another row replaces it,
     * and page or tab changes reset all three to "".
     */
    private String pendingDeleteFile = "";
    private String pendingDeleteSource = "";
    private String pendingDeleteLine = "";
    /**
     * Set by computeLayout at the start of every init, so a resize or rebuild recomputes them
     * before any button is placed.
     */
    private float layoutScale = 1F;
    private int originX;
    private int originY;

    public TaskConfigManagerScreen(CompoundTag data) {
        super(Component.translatable("screen.tidalcommission.editor.manage_title"));
        // A null argument becomes an empty tag, so every list stays empty and the empty-list
        // message is drawn.
        this.managerData = data == null ? new CompoundTag() : data.copy();
        readData(managerData);
    }

    /**
     * Missing keys are harmless: getList gives an empty list when the key is absent or has the
     * wrong type, and getString and getInt fall back to "" and 0.
     */
    private void readData(CompoundTag data) {
        ListTag taskTags = data.getList("tasks", Tag.TAG_COMPOUND);
        for (int i = 0; i < taskTags.size(); i++) {
            CompoundTag task = taskTags.getCompound(i);
            tasks.add(new TaskEntry(
                    task.getString("id"),
                    task.getString("file"),
                    task.getString("source"),
                    task.getInt("tier"),
                    task.getString("brief"),
                    task.getString("need"),
                    task.getString("reward"))
            );
        }
        ListTag sourceTags = data.getList("sources", Tag.TAG_COMPOUND);
        for (int i = 0; i < sourceTags.size(); i++)
            sources.add(SourceEntry.fromTag(sourceTags.getCompound(i)));
        ListTag lineTags = data.getList("taskLines", Tag.TAG_COMPOUND);
        for (int i = 0; i < lineTags.size(); i++)
            taskLines.add(TaskLineEntry.fromTag(lineTags.getCompound(i)));
        readTypes(data.getList("objectiveTypes", Tag.TAG_COMPOUND), objectiveTypes, false);
        readTypes(data.getList("rewardTypes", Tag.TAG_COMPOUND), rewardTypes, true);
    }

    /**
     * The reward flag records which list an entry came from; renderTypes uses it to choose the
     * capability text.
     */
    private void readTypes(ListTag values, List<TypeEntry> output, boolean reward) {
        for (int i = 0; i < values.size(); i++) {
            CompoundTag type = values.getCompound(i);
            output.add(new TypeEntry(
                    type.getString("id"),
                    type.getString("translationKey"),
                    type.getString("categoryKey"),
                    type.getString("targetKind"),
                    type.getBoolean("supportsCount"),
                    type.getBoolean("supportsComponents"),
                    type.getBoolean("builtin"),
                    reward
            ));
        }
    }

    @Override
    protected void init() {
        // Must run first, because sx, sy, sw and sh read originX, originY and layoutScale.
        computeLayout();
        addTabs();
        switch (tab) {
            case TASKS -> addTaskButtons();
            case LINES -> addTaskLineButtons();
            case SOURCES -> addSourceButtons();
            case TYPES -> addTypeButtons();
        }
        // Added after the tab buttons because maxPage() depends on the current tab and, on TYPES,
        // on showingRewardTypes.
        addPageButtons();
        // Closes the screen entirely by setting no screen, rather than going back to a previous
        // one.
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.return"),
                        button -> Minecraft.getInstance().setScreen(null))
                .bounds(sx(650), sy(394), sw(82), sh(22)).build());
    }

    private void addTabs() {
        ManagerTab[] values = ManagerTab.values();
        // Tab buttons sit 116 apart in enum order: TASKS at x 28, LINES at 144, SOURCES at 260 and
        // TYPES at 376, ending at 484, before the tab-specific slot at 492.
        for (int i = 0; i < values.length; i++) {
            ManagerTab value = values[i];
            Button button = Button.builder(Component.translatable(value.key),
                            ignored -> switchTab(value))
                    .bounds(sx(28 + i * 116), sy(46), sw(108), sh(24)).build();
            // The current tab's button is disabled to mark it.
            button.active = value != tab;
            addRenderableWidget(button);
        }
    }

    private void addTaskButtons() {
        // Uses the x 492 slot that add_source and objective_types use on their own tabs.
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.tidalcommission.editor.task_line"),
                        button -> Minecraft.getInstance().setScreen(
                                new TaskLineOverviewScreen(this, managerData)))
                .bounds(sx(492), sy(46), sw(112), sh(24)).build());

        // First index on this page, for example page 2 gives rows 10 to 14; the min bound cuts the
        // last page short.
        int start = page * ROWS;
        for (int i = start; i < Math.min(tasks.size(), start + ROWS); i++) {
            TaskEntry entry = tasks.get(i);
            // Row top in design space, 92, 146, 200, 254 and 308 for the five slots; buttons are
            // placed 13 below it.
            int y = 92 + (i - start) * 54;
            addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.edit"),
                            button -> ClientHooks.editConfigTask(entry.file()))
                    .bounds(sx(514), sy(y + 13), sw(48), sh(20)).build());
            addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.copy"),
                            button -> ClientHooks.copyConfigTask(entry.file()))
                    .bounds(sx(566), sy(y + 13), sw(48), sh(20)).build());
            addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.test"),
                            button -> ClientHooks.testConfigTask(entry.file()))
                    .bounds(sx(618), sy(y + 13), sw(48), sh(20)).build());
            // Deleting takes two clicks: the first arms the button, the second deletes.
            boolean confirming = entry.file().equals(pendingDeleteFile);
            // The label is chosen at build time; the rebuild after arming is what switches it to
            // the confirm text.
            addRenderableWidget(Button.builder(Component.translatable(confirming
                                    ? "screen.tidalcommission.editor.confirm_delete"
                                    : "screen.tidalcommission.editor.delete"), button -> {
                // Compares against the field at click time, so only a second click on the same
                // armed row deletes; pendingDeleteFile stays set afterwards.
                if (entry.file().equals(pendingDeleteFile)) ClientHooks.deleteConfigTask(entry.file());
                else {
                    pendingDeleteFile = entry.file();
                    // Rebuilds so this row's button is recreated with the confirm label and any
                    // previously armed row returns to normal.
                    rebuildWidgets();
                }
            }).bounds(sx(670), sy(y + 13), sw(62), sh(20)).build());
        }
    }

    private void addSourceButtons() {
        int start = page * ROWS;
        for (int i = start; i < Math.min(sources.size(), start + ROWS); i++) {
            SourceEntry entry = sources.get(i);
            int y = 92 + (i - start) * 54;
            // The editor gets a tag from SourceEntry.toTag, not the tag this entry was read from.
            addRenderableWidget(Button.builder(
                            Component.translatable("screen.tidalcommission.editor.edit_source"),
                            button -> Minecraft.getInstance().setScreen(
                                    new SourceConfigEditorScreen(this, entry.toTag())))
                    .bounds(sx(556), sy(y + 13), sw(92), sh(20)).build());
            boolean confirming = entry.id().equals(pendingDeleteSource);
            addRenderableWidget(Button.builder(Component.translatable(confirming
                            ? "screen.tidalcommission.editor.confirm_delete_source"
                            : "screen.tidalcommission.editor.delete_source"), button -> {
                // Same two-click flow as tasks, keyed by the source id rather than a file.
                if (entry.id().equals(pendingDeleteSource))
                    ClientHooks.deleteSourceConfig(entry.id());
                else {
                    pendingDeleteSource = entry.id();
                    rebuildWidgets();
                }
            }).bounds(sx(656), sy(y + 13), sw(76), sh(20)).build());
        }
        // An empty tag opens the source editor for a new source.
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.add_source"),
                        button -> Minecraft.getInstance().setScreen(
                                new SourceConfigEditorScreen(this, new CompoundTag())))
                .bounds(sx(492), sy(46), sw(112), sh(24)).build());
    }

    private void addTaskLineButtons() {
        // Uses the x 612 slot, next to where the other tabs put their single extra button.
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.tidalcommission.editor.add_task_line"),
                        button -> Minecraft.getInstance().setScreen(
                                new TaskLineEditorScreen(this, new CompoundTag(), managerData)))
                .bounds(sx(612), sy(46), sw(112), sh(24)).build());

        int start = page * ROWS;
        for (int i = start; i < Math.min(taskLines.size(), start + ROWS); i++) {
            TaskLineEntry entry = taskLines.get(i);
            int y = 92 + (i - start) * 54;
            addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.edit"),
                            button -> Minecraft.getInstance().setScreen(
                                    new TaskLineEditorScreen(this, entry.toTag(), managerData)))
                    .bounds(sx(576), sy(y + 13), sw(70), sh(20)).build());
            boolean confirming = entry.file().equals(pendingDeleteLine);
            addRenderableWidget(Button.builder(Component.translatable(confirming
                            ? "screen.tidalcommission.editor.confirm_delete"
                            : "screen.tidalcommission.editor.delete"), button -> {
                // Keyed by the task line's file, like tasks.
                if (entry.file().equals(pendingDeleteLine))
                    ClientHooks.deleteTaskLine(entry.file());
                else {
                    pendingDeleteLine = entry.file();
                    rebuildWidgets();
                }
            }).bounds(sx(654), sy(y + 13), sw(78), sh(20)).build());
        }
    }

    private void addTypeButtons() {
        // Switching lists resets the page, because the two lists can have different lengths and
        // the old page may not exist.
        Button objectives = Button.builder(Component.translatable("screen.tidalcommission.editor.objective_types"), button -> {
            showingRewardTypes = false;
            page = 0;
            rebuildWidgets();
        }).bounds(sx(492), sy(46), sw(112), sh(24)).build();
        // Each toggle is active only while the other list is shown, so the button for the visible
        // list looks pressed.
        objectives.active = showingRewardTypes;
        addRenderableWidget(objectives);

        Button rewards = Button.builder(Component.translatable("screen.tidalcommission.editor.reward_types"), button -> {
            showingRewardTypes = true;
            page = 0;
            rebuildWidgets();
        }).bounds(sx(612), sy(46), sw(112), sh(24)).build();
        rewards.active = !showingRewardTypes;
        addRenderableWidget(rewards);
    }

    private void addPageButtons() {
        // Read once while the buttons are built; each page change rebuilds, so the bound stays
        // current.
        int maxPage = maxPage();
        Button previous = Button.builder(Component.translatable("screen.tidalcommission.editor.previous"), button -> {
            page = Math.max(0, page - 1);
            // Disarms any delete, so an armed row never carries over onto a different page.
            pendingDeleteFile = "";
            pendingDeleteSource = "";
            pendingDeleteLine = "";
            rebuildWidgets();
        }).bounds(sx(286), sy(394), sw(82), sh(22)).build();
        // Disabled at the ends, so page stays within 0 to maxPage.
        previous.active = page > 0;
        addRenderableWidget(previous);

        Button next = Button.builder(Component.translatable("screen.tidalcommission.editor.next"), button -> {
            page = Math.min(maxPage, page + 1);
            pendingDeleteFile = "";
            pendingDeleteSource = "";
            pendingDeleteLine = "";
            rebuildWidgets();
        }).bounds(sx(392), sy(394), sw(82), sh(22)).build();
        next.active = page < maxPage;
        addRenderableWidget(next);
    }

    private void switchTab(ManagerTab value) {
        tab = value;
        // Also stored statically so the next instance opens on this tab.
        lastTab = value;
        page = 0;
        pendingDeleteFile = "";
        pendingDeleteSource = "";
        pendingDeleteLine = "";
        rebuildWidgets();
    }

    /**
     * Count for whichever list is visible; it drives both the empty message and the page count.
     */
    private int entryCount() {
        return switch (tab) {
            case TASKS -> tasks.size();
            case LINES -> taskLines.size();
            case SOURCES -> sources.size();
            case TYPES -> (showingRewardTypes ? rewardTypes : objectiveTypes).size();
        };
    }

    private int maxPage() {
        // Java division truncates toward zero, so 0 entries give (-1)/5 = 0, 5 give 0, 6 give 1
        // and 11 give 2; max keeps the result at 0 or above.
        return Math.max(0, (entryCount() - 1) / ROWS);
    }

    /**
     * Left empty to suppress the default background; render draws its own dimming fill.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Left empty so no blur is applied behind the panel.
     */
    @Override
    protected void renderBlurredBackground(float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window with 0xCC alpha before the panel is drawn.
        graphics.fill(0, 0, width, height, 0xCC000000);
        graphics.pose().pushPose();
        // Translates first and then scales, so design point x lands at originX + x*layoutScale,
        // the same formula sx uses for the buttons.
        graphics.pose().translate(originX, originY, 0F);
        graphics.pose().scale(layoutScale, layoutScale, 1F);
        renderLogical(graphics);
        graphics.pose().popPose();
        // Widgets are drawn after popPose in window pixels, since their bounds were already scaled
        // in init.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderLogical(GuiGraphics g) {
        // Three nested fills form the outer rim, the dark border and the inner parchment.
        g.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7);
        g.fill(4, 4, DESIGN_W - 4, DESIGN_H - 4, 0xFFAD8657);
        g.fill(10, 10, DESIGN_W - 10, DESIGN_H - 10, 0xFFE9D8B5);
        g.drawString(font, title, 28, 24, TEXT, false);
        // The empty message replaces all rows when the current list has no entries.
        if (entryCount() == 0)
            g.drawString(font, Component.translatable("screen.tidalcommission.editor.manager_empty"), 38, 110, MUTED, false);
        else {
            switch (tab) {
                case TASKS -> renderTasks(g);
                case LINES -> renderTaskLines(g);
                case SOURCES -> renderSources(g);
                case TYPES -> renderTypes(g);
            }
        }
        // Shown one-based: page 0 with maxPage 0 reads as page 1 of 1.
        g.drawCenteredString(font, Component.translatable(
                        "screen.tidalcommission.editor.page", page + 1, maxPage() + 1),
                380, 374, MUTED);
    }

    private void renderTasks(GuiGraphics g) {
        int start = page * ROWS;
        for (int i = start; i < Math.min(tasks.size(), start + ROWS); i++) {
            TaskEntry entry = tasks.get(i);
            int y = 92 + (i - start) * 54;
            rowBackground(g, y, 0x55FFF2CC);
            // Clipped to 462 so text starting at x 38 ends by 500, left of the edit button at 514.
            g.drawString(font, clip(entry.source() + " / T" + entry.tier() + " / " + entry.file(), 462),
                    38, y + 7, TEXT, false);
            g.drawString(font, clip(entry.brief(), 462), 38, y + 20, TEXT, false);
            g.drawString(font, clip(entry.need() + " -> " + entry.reward(), 462), 38, y + 33, MUTED, false);
        }
    }

    private void renderSources(GuiGraphics g) {
        int start = page * ROWS;
        for (int i = start; i < Math.min(sources.size(), start + ROWS); i++) {
            SourceEntry entry = sources.get(i);
            int y = 92 + (i - start) * 54;
            // The row's accent strip takes the source's own colour.
            rowBackground(g, y, entry.color());
            g.renderItem(iconStack(entry.icon()), 38, y + 15);
            // Not clipped, unlike the task rows.
            g.drawString(font, entry.displayComponent(), 62, y + 8, TEXT, false);
            // Unclipped id and hex colour on the second line; the summary starts at x 300.
            g.drawString(font, entry.id() + "  /  " + entry.colorHex(), 62, y + 22, MUTED, false);
            g.drawString(font, Component.translatable("screen.tidalcommission.editor.source_summary",
                            entry.enabled() ? Component.translatable("screen.tidalcommission.editor.enabled")
                                    : Component.translatable("screen.tidalcommission.editor.disabled"),
                            entry.weight(),
                            entry.taskCount()),
                    300, y + 22, MUTED, false);
        }
    }

    private void renderTaskLines(GuiGraphics g) {
        int start = page * ROWS;
        for (int i = start; i < Math.min(taskLines.size(), start + ROWS); i++) {
            TaskLineEntry entry = taskLines.get(i);
            int y = 92 + (i - start) * 54;
            rowBackground(g, y, 0x55FFF2CC);
            g.renderItem(iconStack(entry.icon()), 38, y + 15);
            // Clipped to 470, so text from x 62 ends at 532, left of the edit button at 576.
            g.drawString(font, clip(entry.title(), 470), 62, y + 7, TEXT, false);
            g.drawString(font, clip(entry.description(), 470), 62, y + 20, MUTED, false);
            g.drawString(font, Component.translatable("screen.tidalcommission.editor.task_line_summary",
                            entry.id(), entry.tasks().size()),
                    62, y + 33, MUTED, false);
        }
    }

    private void renderTypes(GuiGraphics g) {
        // Uses the same list that entryCount picks, so the rows and the page count agree.
        List<TypeEntry> entries = showingRewardTypes ? rewardTypes : objectiveTypes;
        int start = page * ROWS;
        for (int i = start; i < Math.min(entries.size(), start + ROWS); i++) {
            TypeEntry entry = entries.get(i);
            int y = 92 + (i - start) * 54;
            rowBackground(g, y, 0x55FFF2CC);
            // Uses the entry's own key, so a missing translation shows the raw key.
            g.drawString(font, Component.translatable(entry.translationKey()), 38, y + 8, TEXT, false);
            g.drawString(font, entry.id(), 38, y + 22, MUTED, false);

            Component origin = Component.translatable(entry.builtin()
                    ? "screen.tidalcommission.editor.type_origin_builtin"
                    : "screen.tidalcommission.editor.type_origin_addon");
            // The key is built by appending the raw targetKind to a fixed prefix.
            Component targetKind = Component.translatable("screen.tidalcommission.editor.target_kind."
                    + entry.targetKind());
            // Reward types show only the target kind; objective types also show category, count
            // support and component support.
            Component capability = entry.reward()
                    ? Component.translatable("screen.tidalcommission.editor.reward_type_capability", targetKind)
                    : Component.translatable("screen.tidalcommission.editor.objective_type_capability",
                    entry.categoryKey().isBlank() ? "-" : Component.translatable(entry.categoryKey()),
                    targetKind,
                    yesNo(entry.supportsCount()),
                    yesNo(entry.supportsComponents()));
            g.drawString(font, origin, 420, y + 8, MUTED, false);
            g.drawString(font, capability, 250, y + 31, MUTED, false);
        }
    }

    /**
     * Translates a flag into the yes or no text for the capability line.
     */
    private Component yesNo(boolean value) {
        return Component.translatable(value
                ? "screen.tidalcommission.editor.yes"
                : "screen.tidalcommission.editor.no");
    }

    /**
     * Rows span x 28 to 732 and are 46 high; the 4-wide strip forces full alpha, for example
     * 0x55FFF2CC becomes 0xFFFFF2CC.
     */
    private void rowBackground(GuiGraphics g, int y, int accent) {
        g.fill(28, y, 732, y + 46, 0x55FFF2CC);
        g.fill(28, y, 32, y + 46, 0xFF000000 | (accent & 0xFFFFFF));
    }

    private ItemStack iconStack(String value) {
        // tryParse returns null for a malformed id; a null id or one not in the item registry
        // gives ItemStack.EMPTY.
        ResourceLocation id = ResourceLocation.tryParse(value);
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? new ItemStack(BuiltInRegistries.ITEM.get(id))
                : ItemStack.EMPTY;
    }

    /**
     * Null becomes "" and text that fits is returned unchanged; otherwise it is cut to width minus
     * the width of "..." and the ellipsis is appended.
     */
    private String clip(String value, int width) {
        if (value == null || font.width(value) <= width) return value == null ? "" : value;
        return font.plainSubstrByWidth(value, Math.max(0, width - font.width("..."))) + "...";
    }

    // Scales the fixed design canvas to fit the window, keeping the margins and centering it.
    private void computeLayout() {
        // max(1, ...) keeps the usable size positive in very small windows.
        float availableWidth = Math.max(1, width - MARGIN_X * 2);
        float availableHeight = Math.max(1, height - MARGIN_Y * 2);
        // The smaller ratio makes both sides fit, with a floor of 0.1; an 854x480 window gives
        // min(826/760, 444/430) = 1.0326.
        layoutScale = Math.max(0.1F, Math.min(availableWidth / DESIGN_W,
                availableHeight / DESIGN_H));
        // Same example: (854 - round(784.8)) / 2 = 34 and (480 - 444) / 2 = 18; max stops the
        // origin from moving inside the margin.
        originX = Math.max(MARGIN_X, (width - Math.round(DESIGN_W * layoutScale)) / 2);
        originY = Math.max(MARGIN_Y, (height - Math.round(DESIGN_H * layoutScale)) / 2);
    }

    /**
     * Design x to window x: the origin plus the scaled, rounded offset.
     */
    private int sx(int value) {
        return originX + Math.round(value * layoutScale);
    }

    private int sy(int value) {
        return originY + Math.round(value * layoutScale);
    }

    /**
     * Widths and heights never drop below 1, so buttons keep a nonzero size at the 0.1 scale
     * floor.
     */
    private int sw(int value) {
        return Math.max(1, Math.round(value * layoutScale));
    }

    private int sh(int value) {
        return Math.max(1, Math.round(value * layoutScale));
    }

    /**
     * Declaration order sets the tab buttons' left-to-right positions; key is each tab's
     * translation key.
     */
    private enum ManagerTab {
        TASKS("screen.tidalcommission.editor.manager_tab.tasks"),
        LINES("screen.tidalcommission.editor.manager_tab.lines"),
        SOURCES("screen.tidalcommission.editor.manager_tab.sources"),
        TYPES("screen.tidalcommission.editor.manager_tab.types");

        private final String key;

        ManagerTab(String key) {
            this.key = key;
        }
    }

    /**
     * Display-only row read from the tasks list; buttons act on the file field.
     */
    private record TaskEntry(String id, String file, String source, int tier,
                             String brief, String need, String reward) {
    }

    /**
     * tasks is an unmodifiable copy made in fromTag.
     */
    private record TaskLineEntry(String id, String file, String title, String description,
                                 String icon, List<String> tasks) {
        static TaskLineEntry fromTag(CompoundTag tag) {
            List<String> tasks = new ArrayList<>();
            // Entries that are not string tags are dropped, because the list is read as
            // TAG_STRING.
            ListTag taskTags = tag.getList("tasks", Tag.TAG_STRING);
            for (int i = 0; i < taskTags.size(); i++)
                tasks.add(taskTags.getString(i));
            return new TaskLineEntry(
                    tag.getString("id"),
                    tag.getString("file"),
                    tag.getString("title"),
                    tag.getString("description"),
                    tag.getString("icon"),
                    List.copyOf(tasks));
        }

        /**
         * Writes the fields fromTag reads, in the same shape, for the task line editor.
         */
        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", id);
            tag.putString("file", file);
            tag.putString("title", title);
            tag.putString("description", description);
            tag.putString("icon", icon);
            ListTag taskTags = new ListTag();
            for (String taskId : tasks)
                taskTags.add(StringTag.valueOf(taskId));
            tag.put("tasks", taskTags);
            return tag;
        }
    }

    private record SourceEntry(String id, String displayName, String translationKey,
                               int weight, boolean enabled, int color,
                               String colorHex, String icon, int taskCount) {
        /**
         * Absent keys read as "", 0 or false.
         */
        static SourceEntry fromTag(CompoundTag tag) {
            return new SourceEntry(tag.getString("id"),
                    tag.getString("displayName"),
                    tag.getString("translationKey"),
                    tag.getInt("weight"),
                    tag.getBoolean("enabled"),
                    tag.getInt("color"),
                    tag.getString("colorHex"),
                    tag.getString("icon"),
                    tag.getInt("taskCount"));
        }

        /**
         * A blank translation key falls back to the literal display name.
         */
        Component displayComponent() {
            return translationKey.isBlank()
                    ? Component.literal(displayName)
                    : Component.translatable(translationKey);
        }

        /**
         * The id is written twice, under originalId and id; colour is written as the hex string
         * under "color", and translationKey and taskCount are not written.
         */
        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("originalId", id);
            tag.putString("id", id);
            tag.putString("displayName", displayName);
            tag.putInt("weight", weight);
            tag.putBoolean("enabled", enabled);
            tag.putString("color", colorHex);
            tag.putString("icon", icon);
            return tag;
        }
    }

    /**
     * reward is set by readTypes from the list the entry came from, not read from the tag.
     */
    private record TypeEntry(String id, String translationKey, String categoryKey,
                             String targetKind, boolean supportsCount,
                             boolean supportsComponents, boolean builtin, boolean reward) {
    }
}
