/*
 * Edits one task line (id, title, description, icon and an ordered set of member task ids) on a
 * fixed 760 by 430 design canvas scaled to fit the window. The constructor fills the field values,
 * the selected ids, an id-to-brief catalog and an id-to-file map from the given tags. init lays
 * out text boxes and a six-row paged list of matching tasks. Every action that changes filter,
 * page or selection, or leaves for another screen, first copies box text back into the fields with
 * syncFields, so rebuilt widgets keep what was typed. Save hands a tag of the fields and selected
 * ids to ClientHooks.saveTaskLine.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.api.objective.CommissionObjectiveType;
import com.gartafen.tidalcommission.client.ClientHooks;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** Editor for a task line: its id, title, description, icon and member tasks. */
final class TaskLineEditorScreen extends Screen {
    /**
     * DESIGN_W and DESIGN_H are the canvas size in design units that every position below uses;
     * ROWS is how many tasks one list page shows.
     */
    private static final int DESIGN_W = 760, DESIGN_H = 430, ROWS = 6;
    private final Screen parent;
    /**
     * Holds a copy of the manager data, or a fresh empty tag when none is given, so later reads
     * never meet null.
     */
    private final CompoundTag managerData;
    /**
     * True for a null or empty data tag; it unlocks the id box, sets the default icon and is sent
     * back in save.
     */
    private final boolean creating;
    private final String editFile;
    /**
     * Both maps keep insertion order; taskNames lists catalog ids in catalog order and taskFiles
     * only holds configs whose id and file are both non-blank.
     */
    private final Map<String, String> taskNames = new LinkedHashMap<>(), taskFiles = new LinkedHashMap<>();
    /**
     * Insertion order is kept, so the first selected id is the one the relationships view opens
     * on, and newly added ids go to the end.
     */
    private final LinkedHashSet<String> selectedTasks = new LinkedHashSet<>();
    /**
     * These copies outlive each widget rebuild; the boxes are recreated from them every time init
     * runs.
     */
    private String idValue, titleValue, descriptionValue, iconValue, query = "";
    private boolean selectedOnly;
    private int page;
    private EditBox idBox, titleBox, descriptionBox, iconBox;
    private List<String> visibleTasks = List.of();
    /**
     * Set by computeLayout and read by sx, sy, sw, sh and render.
     */
    private float scale; private int originX, originY;

    TaskLineEditorScreen(Screen parent, CompoundTag data, CompoundTag managerData) {
        super(Component.translatable("screen.tidalcommission.editor.task_line_editor_title"));
        this.parent = parent;
        this.managerData = managerData == null ? new CompoundTag() : managerData.copy();
        this.creating = data == null || data.isEmpty();
        CompoundTag source = creating ? new CompoundTag() : data;
        this.editFile = source.getString("file");
        this.idValue = source.getString("id"); this.titleValue = source.getString("title");
        // New task lines start with minecraft:book as their icon; existing ones keep their stored
        // value, even if blank.
        this.descriptionValue = source.getString("description"); this.iconValue = creating ? "minecraft:book" : source.getString("icon");
        ListTag tasks = source.getList("tasks", Tag.TAG_STRING); for (int i = 0; i < tasks.size(); i++) selectedTasks.add(tasks.getString(i));
        ListTag catalog = this.managerData.getList("prerequisiteCatalog", Tag.TAG_COMPOUND);
        for (int i = 0; i < catalog.size(); i++) { CompoundTag task = catalog.getCompound(i); taskNames.put(task.getString("id"), task.getString("brief")); }
        ListTag configs = this.managerData.getList("tasks", Tag.TAG_COMPOUND);
        for (int i = 0; i < configs.size(); i++) { CompoundTag task = configs.getCompound(i); if (!task.getString("id").isBlank() && !task.getString("file").isBlank()) taskFiles.put(task.getString("id"), task.getString("file")); }
        // Selected ids absent from the catalog are named by their own id, so they still show in
        // the list and can be removed, and taskNames.get never returns null for them.
        for (String taskId : selectedTasks) taskNames.putIfAbsent(taskId, taskId);
    }

    @Override protected void init() {
        // computeLayout must run before any widget, since the scale helpers read scale and origin;
        // the id filter allows up to 128 of the listed characters and the box is locked when an
        // existing line is edited.
        computeLayout(); idBox = field(34, 70, 284, idValue, "screen.tidalcommission.editor.task_line_id_hint", 128); idBox.setFilter(value -> value.matches("[a-zA-Z0-9_.:/-]{0,128}")); idBox.active = creating;
        titleBox = field(34, 116, 284, titleValue, "screen.tidalcommission.editor.task_line_name_hint", 128);
        descriptionBox = field(34, 162, 284, descriptionValue, "screen.tidalcommission.editor.task_line_description_hint", 512);
        iconBox = field(34, 208, 190, iconValue, "screen.tidalcommission.editor.task_line_icon_hint", 180); iconBox.setFilter(value -> value.isBlank() || value.matches("[a-zA-Z0-9_.:/-]{0,180}"));
        // Fields are synced before leaving, and the picker callback writes iconValue, so when this
        // screen is shown again init rebuilds the icon box with the chosen id.
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.choose"), ignored -> { syncFields(); Minecraft.getInstance().setScreen(new RegistryIdPickerScreen(this, CommissionObjectiveType.TargetKind.ITEM, id -> iconValue = id)); }).bounds(sx(232), sy(208), sw(86), sh(20)).build());
        // The responder only updates query; the list is refiltered when the search button rebuilds
        // the widgets.
        EditBox search = field(354, 70, 214, query, "screen.tidalcommission.editor.prerequisite_search", 180); search.setResponder(value -> query = value);
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.search"), ignored -> { page = 0; rebuildKeepingFields(); }).bounds(sx(576), sy(70), sw(70), sh(20)).build());
        // The label names the mode a click switches to, and the page resets to the first one.
        addRenderableWidget(Button.builder(Component.translatable(selectedOnly ? "screen.tidalcommission.editor.prerequisite_all" : "screen.tidalcommission.editor.prerequisite_selected"), ignored -> { selectedOnly = !selectedOnly; page = 0; rebuildKeepingFields(); }).bounds(sx(654), sy(70), sw(72), sh(20)).build());
        // Clamps the page after the list shrinks, for example 13 matches give 3 pages, so a page
        // of 4 becomes 2 and the rows start at index 12.
        visibleTasks = filteredTasks(); page = Math.min(page, pages(visibleTasks.size()) - 1); int start = page * ROWS;
        // Rows sit 40 design units apart from y 108; the edit button appears only for tasks with a
        // known config file.
        for (int i = start; i < Math.min(visibleTasks.size(), start + ROWS); i++) { String taskId = visibleTasks.get(i); boolean selected = selectedTasks.contains(taskId); String file = taskFiles.get(taskId); if (file != null) addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.edit"), ignored -> { syncFields(); ClientHooks.editConfigTask(file, this); }).bounds(sx(586), sy(108 + (i - start) * 40), sw(50), sh(20)).build());
            // remove returns false when the id was absent, so one click toggles it in or out and
            // the rebuild refreshes the label and member count.
            addRenderableWidget(Button.builder(Component.translatable(selected ? "screen.tidalcommission.editor.prerequisite_remove" : "screen.tidalcommission.editor.prerequisite_add"), ignored -> { if (!selectedTasks.remove(taskId)) selectedTasks.add(taskId); rebuildKeepingFields(); }).bounds(sx(642), sy(108 + (i - start) * 40), sw(84), sh(20)).build()); }
        // With nothing selected the overview is opened with an empty id.
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.task_line_view_relationships"), ignored -> { syncFields(); String first = selectedTasks.stream().findFirst().orElse(""); Minecraft.getInstance().setScreen(new TaskLineOverviewScreen(this, managerData, first)); }).bounds(sx(34), sy(318), sw(180), sh(22)).build());
        Button previous = Button.builder(Component.translatable("screen.tidalcommission.editor.previous"), ignored -> { page--; rebuildKeepingFields(); }).bounds(sx(354), sy(354), sw(80), sh(20)).build(); previous.active = page > 0; addRenderableWidget(previous);
        // next is active only while a later page exists, using the same page count as the label.
        Button next = Button.builder(Component.translatable("screen.tidalcommission.editor.next"), ignored -> { page++; rebuildKeepingFields(); }).bounds(sx(442), sy(354), sw(80), sh(20)).build(); next.active = page + 1 < pages(visibleTasks.size()); addRenderableWidget(next);
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.save"), ignored -> save()).bounds(sx(554), sy(394), sw(82), sh(22)).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.return"), ignored -> onClose()).bounds(sx(646), sy(394), sw(82), sh(22)).build());
    }
    private EditBox field(int x, int y, int width, String value, String hint, int max) { EditBox box = new EditBox(font, sx(x), sy(y), sw(width), sh(20), Component.translatable(hint)); box.setMaxLength(max); box.setHint(Component.translatable(hint)); box.setValue(value); addRenderableWidget(box); return box; }
    /**
     * The id is also lowercased, so mixed-case input passes the filter but is stored in lowercase.
     */
    private void syncFields() { if (idBox != null) idValue = idBox.getValue().trim().toLowerCase(Locale.ROOT); if (titleBox != null) titleValue = titleBox.getValue().trim(); if (descriptionBox != null) descriptionValue = descriptionBox.getValue().trim(); if (iconBox != null) iconValue = iconBox.getValue().trim(); }
    private void rebuildKeepingFields() { syncFields(); rebuildWidgets(); }
    /**
     * Saving does not close the screen; the tag carries editFile so an existing line can be
     * matched to its file.
     */
    private void save() { syncFields(); CompoundTag data = new CompoundTag(); data.putBoolean("creating", creating); data.putString("editFile", editFile); data.putString("id", idValue); data.putString("title", titleValue); data.putString("description", descriptionValue); data.putString("icon", iconValue); ListTag tasks = new ListTag(); for (String taskId : selectedTasks) tasks.add(StringTag.valueOf(taskId)); data.put("tasks", tasks); ClientHooks.saveTaskLine(data); }
    /**
     * A task matches when the trimmed, lowercased query is empty or occurs in its id or its brief,
     * after the selected-only filter.
     */
    private List<String> filteredTasks() { String needle = query.trim().toLowerCase(Locale.ROOT); return taskNames.keySet().stream().filter(id -> !selectedOnly || selectedTasks.contains(id)).filter(id -> needle.isEmpty() || id.toLowerCase(Locale.ROOT).contains(needle) || taskNames.get(id).toLowerCase(Locale.ROOT).contains(needle)).toList(); }
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Panel drawing happens in design units inside a translated and scaled pose, matching
        // where sx and sy placed the widgets.
        g.fill(0, 0, width, height, 0xCC000000); g.pose().pushPose(); g.pose().translate(originX, originY, 0); g.pose().scale(scale, scale, 1);
        g.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7); g.fill(4, 4, DESIGN_W - 4, DESIGN_H - 4, 0xFFAD8657); g.fill(10, 10, DESIGN_W - 10, DESIGN_H - 10, 0xFFE9D8B5); g.drawString(font, title, 34, 24, 0xFF2D2117, false); g.vLine(336, 48, 376, 0xFFB79363);
        label(g, "screen.tidalcommission.editor.task_line_id", 34, 56); label(g, "screen.tidalcommission.editor.task_line_name", 34, 102); label(g, "screen.tidalcommission.editor.task_line_description", 34, 148); label(g, "screen.tidalcommission.editor.task_line_icon", 34, 194);
        g.drawWordWrap(font, Component.translatable("screen.tidalcommission.editor.task_line_editor_help"), 34, 252, 284, 0xFF6A5440); g.drawString(font, Component.translatable("screen.tidalcommission.editor.task_line_members", selectedTasks.size()), 354, 50, 0xFF2D2117, false);
        // Uses the same row maths as init so names and ids line up beside their buttons.
        for (int i = page * ROWS; i < Math.min(visibleTasks.size(), page * ROWS + ROWS); i++) { String taskId = visibleTasks.get(i); int y = 108 + (i - page * ROWS) * 40; g.drawString(font, clip(taskNames.get(taskId), 224), 354, y, 0xFF2D2117, false); g.drawString(font, clip(taskId, 224), 354, y + 13, 0xFF6A5440, false); }
        // super.render runs after popPose so widgets, already in screen coordinates, are drawn
        // without the scale.
        g.drawString(font, Component.translatable("screen.tidalcommission.editor.page", page + 1, pages(visibleTasks.size())), 532, 360, 0xFF6A5440, false); g.pose().popPose(); super.render(g, mouseX, mouseY, partialTick);
    }
    private void label(GuiGraphics g, String key, int x, int y) { g.drawString(font, Component.translatable(key), x, y, 0xFF2D2117, false); }
    /**
     * Null gives an empty string; a too-wide value is cut to the width minus the ellipsis width,
     * then the ellipsis is appended.
     */
    private String clip(String value, int width) { if (value == null || font.width(value) <= width) return value == null ? "" : value; return font.plainSubstrByWidth(value, Math.max(0, width - font.width("..."))) + "..."; }
    /**
     * Ceiling division with a floor of one page: 0 or 6 tasks give 1 page, 7 give 2.
     */
    private int pages(int size) { return Math.max(1, (size + ROWS - 1) / ROWS); }
    /**
     * Picks the smaller fit ratio after a 14-pixel margin on each side, for example a 414 by 243
     * window gives min(0.508, 0.5) = 0.5, a 380 by 215 panel and origin 17, 14.
     */
    private void computeLayout() { scale = Math.max(0.1F, Math.min((width - 28F) / DESIGN_W, (height - 28F) / DESIGN_H)); originX = (width - Math.round(DESIGN_W * scale)) / 2; originY = (height - Math.round(DESIGN_H * scale)) / 2; }
    /**
     * Sizes never drop below one pixel even at the 0.1 minimum scale.
     */
    private int sx(int x) { return originX + Math.round(x * scale); } private int sy(int y) { return originY + Math.round(y * scale); } private int sw(int value) { return Math.max(1, Math.round(value * scale)); } private int sh(int value) { return Math.max(1, Math.round(value * scale)); }
    /**
     * Returns to the screen this editor was opened from, keeping no unsaved changes.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
    /**
     * Left empty so the blur is skipped; render draws its own dark overlay instead.
     */
    @Override protected void renderBlurredBackground(float partialTick) { }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    /**
     * Keeps the game running while the editor is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
