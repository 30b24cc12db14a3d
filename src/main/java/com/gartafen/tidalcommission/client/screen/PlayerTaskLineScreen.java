/*
 * Read-only screen that turns a compound tag of task lines into two panes: a paged list of lines
 * on the left, and the selected line's icon, progress, description and paged tasks on the right.
 * The constructor parses the tag once into immutable records. `init` rebuilds the buttons for the
 * current `selected`, `linePage` and `taskPage` state, and every button changes that state and
 * calls `rebuildWidgets`, which runs `init` again. Drawing and button placement share one fixed
 * 720x420 design space. `computeLayout` scales and centres it for each `init`, and closing returns
 * to the parent screen.
 */
package com.gartafen.tidalcommission.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class PlayerTaskLineScreen extends Screen {
    /**
     * Design-space size; every coordinate used in `render` and passed to `sx`/`sy`/`sw`/`sh` is in
     * these units, not screen pixels.
     */
    private static final int DESIGN_W = 720;
    private static final int DESIGN_H = 420;
    private static final int LINE_ROWS = 5;
    private static final int TASK_ROWS = 7;
    private static final int TEXT = 0xFF2D2117;
    private static final int MUTED = 0xFF6A5440;
    private final Screen parent;
    private final List<LineEntry> lines = new ArrayList<>();
    /**
     * Starts at 0, so the first line is selected by default; `selectedLine` turns an out-of-range
     * value (for example with no lines) into null.
     */
    private int selected;
    private int linePage;
    private int taskPage;
    private float scale;
    private int originX;
    private int originY;

    public PlayerTaskLineScreen(Screen parent, CompoundTag data) {
        super(Component.translatable("screen.tidalcommission.task_lines.title"));
        this.parent = parent;
        // A null tag is treated as empty, giving no lines, so `render` shows the empty-state
        // message instead of the panes.
        read(data == null ? new CompoundTag() : data);
    }

    private void read(CompoundTag data) {
        // Missing keys read as an empty list, empty strings or 0, so malformed entries still
        // produce rows rather than failing.
        ListTag lineTags = data.getList("lines", Tag.TAG_COMPOUND);
        for (int i = 0; i < lineTags.size(); i++) {
            CompoundTag tag = lineTags.getCompound(i);
            List<TaskEntry> tasks = new ArrayList<>();
            ListTag taskTags = tag.getList("tasks", Tag.TAG_COMPOUND);
            for (int j = 0; j < taskTags.size(); j++) {
                CompoundTag task = taskTags.getCompound(j);
                tasks.add(new TaskEntry(task.getString("brief"), task.getString("status")));
            }
            // Each line keeps its own immutable copy of the parsed tasks.
            lines.add(new LineEntry(tag.getString("title"), tag.getString("description"), tag.getString("icon"), tag.getInt("completed"), tag.getInt("total"), List.copyOf(tasks)));
        }
    }

    @Override
    protected void init() {
        // Must run before any `sx`/`sy`/`sw`/`sh` call, since those read the scale and origin it
        // sets; it runs again on every rebuild or resize.
        computeLayout();
        int start = linePage * LINE_ROWS;
        for (int i = start; i < Math.min(lines.size(), start + LINE_ROWS); i++) {
            int index = i;
            LineEntry line = lines.get(i);
            // Each visible line's title becomes its selection button; choosing it resets the task
            // page so a shorter task list never opens past its end.
            Button button = Button.builder(Component.literal(clip(line.title(), 176)), ignored -> {
                selected = index;
                taskPage = 0;
                rebuildWidgets();
            }).bounds(sx(58), sy(74 + (i - start) * 48), sw(166), sh(20)).build();
            // The selected line's button is disabled, which marks it and prevents reselecting it.
            button.active = i != selected;
            addRenderableWidget(button);
        }
        Button previousLines = Button.builder(Component.literal("<"), ignored -> {
            // Only reachable while the button is active (`linePage` > 0); `selected` is left
            // unchanged, so the selected line may sit on another page.
            linePage--;
            rebuildWidgets();
        }).bounds(sx(28), sy(324), sw(42), sh(20)).build();
        previousLines.active = linePage > 0;
        addRenderableWidget(previousLines);
        Button nextLines = Button.builder(Component.literal(">"), ignored -> {
            linePage++;
            rebuildWidgets();
        }).bounds(sx(78), sy(324), sw(42), sh(20)).build();
        // With 12 lines `pages` gives 3, so on page index 2 the next button is disabled.
        nextLines.active = linePage + 1 < pages(lines.size(), LINE_ROWS);
        addRenderableWidget(nextLines);
        // With no selected line the count is 0, `pages` returns 1, and both task paging buttons
        // stay disabled on page 0.
        int taskCount = selectedLine() == null ? 0 : selectedLine().tasks().size();
        Button previousTasks = Button.builder(Component.translatable("screen.tidalcommission.editor.previous"), ignored -> {
            taskPage--;
            rebuildWidgets();
        }).bounds(sx(278), sy(382), sw(82), sh(22)).build();
        previousTasks.active = taskPage > 0;
        addRenderableWidget(previousTasks);
        Button nextTasks = Button.builder(Component.translatable("screen.tidalcommission.editor.next"), ignored -> {
            taskPage++;
            rebuildWidgets();
        }).bounds(sx(370), sy(382), sw(82), sh(22)).build();
        nextTasks.active = taskPage + 1 < pages(taskCount, TASK_ROWS);
        addRenderableWidget(nextTasks);
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.return"), ignored -> onClose()).bounds(sx(610), sy(382), sw(82), sh(22)).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dim overlay is drawn here because both background hooks are overridden to draw
        // nothing.
        graphics.fill(0, 0, width, height, 0xCC000000);
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0.0F);
        // Translate then scale, so design coordinates map to the same screen pixels that `sx`/`sy`
        // compute for the buttons.
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7);
        graphics.fill(4, 4, DESIGN_W - 4, DESIGN_H - 4, 0xFFAD8657);
        graphics.fill(10, 10, DESIGN_W - 10, DESIGN_H - 10, 0xFFE9D8B5);
        graphics.drawString(font, title, 28, 24, TEXT, false);
        graphics.vLine(242, 48, 366, 0xFFB79363);
        if (lines.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("screen.tidalcommission.task_lines.empty"), DESIGN_W / 2, 198, MUTED);
        } else {
            renderLineList(graphics);
            renderSelectedLine(graphics);
        }
        // The pose is restored before `super.render` so the widgets, which already hold screen
        // coordinates, are not scaled twice.
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderLineList(GuiGraphics graphics) {
        int start = linePage * LINE_ROWS;
        for (int i = start; i < Math.min(lines.size(), start + LINE_ROWS); i++) {
            LineEntry line = lines.get(i);
            int y = 74 + (i - start) * 48;
            // The icon sits left of the row's button at x=58, and the progress text at y+25 falls
            // just below the 20-unit-high button.
            graphics.renderItem(iconStack(line.icon()), 32, y + 2);
            graphics.drawString(font, Component.translatable("screen.tidalcommission.task_lines.progress", line.completed(), line.total()), 58, y + 25, MUTED, false);
        }
        graphics.drawString(font, Component.translatable("screen.tidalcommission.editor.page", linePage + 1, pages(lines.size(), LINE_ROWS)), 132, 330, MUTED, false);
    }

    private void renderSelectedLine(GuiGraphics graphics) {
        LineEntry line = selectedLine();
        if (line == null) {
            return;
        }
        graphics.renderItem(iconStack(line.icon()), 270, 58);
        graphics.drawString(font, Component.literal(clip(line.title(), 380)), 294, 58, TEXT, false);
        graphics.drawString(font, Component.translatable("screen.tidalcommission.task_lines.progress", line.completed(), line.total()), 294, 72, MUTED, false);
        // The description is wrapped to 410 units and only the first four wrapped lines are drawn.
        List<FormattedCharSequence> description = font.split(Component.literal(line.description()), 410);
        for (int i = 0; i < Math.min(4, description.size()); i++) {
            graphics.drawString(font, description.get(i), 270, 92 + i * 10, MUTED, false);
        }
        int start = taskPage * TASK_ROWS;
        for (int i = start; i < Math.min(line.tasks().size(), start + TASK_ROWS); i++) {
            TaskEntry task = line.tasks().get(i);
            // Task rows are 31 units apart, so seven rows run from y=146 to y=332, above the page
            // label at 360.
            int y = 146 + (i - start) * 31;
            graphics.fill(264, y - 4, 692, y + 23, 0x44FFF2CC);
            // A 4-unit strip at the row's left edge shows the status colour.
            graphics.fill(264, y - 4, 268, y + 23, statusColor(task.status()));
            graphics.drawString(font, Component.literal(clip(task.brief(), 285)), 278, y, TEXT, false);
            // The status string is appended directly to the translation key, so every status value
            // needs its own key.
            graphics.drawString(font, Component.translatable("screen.tidalcommission.task_lines.status." + task.status()), 566, y, statusColor(task.status()), false);
        }
        graphics.drawCenteredString(font, Component.translatable("screen.tidalcommission.editor.page", taskPage + 1, pages(line.tasks().size(), TASK_ROWS)), 508, 360, MUTED);
    }

    private LineEntry selectedLine() {
        return selected >= 0 && selected < lines.size() ? lines.get(selected) : null;
    }

    private ItemStack iconStack(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value);
        // Unparseable or unregistered ids give an empty stack instead of throwing.
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? new ItemStack(BuiltInRegistries.ITEM.get(id)) : ItemStack.EMPTY;
    }

    /**
     * Unrecognised statuses fall back to grey for both the strip and the label.
     */
    private int statusColor(String status) {
        return switch (status) {
            case "completed" -> 0xFF4F8A43;
            case "available" -> 0xFF8B6A24;
            case "in_progress" -> 0xFF2E6FA3;
            case "immediate_waiting" -> 0xFFB0712D;
            default -> 0xFF77706A;
        };
    }

    private int pages(int count, int rows) {
        // Ceiling division with a floor of 1: 0 items gives 1 page, 14 with 7 rows gives 2, and 15
        // gives 3.
        return Math.max(1, (count + rows - 1) / rows);
    }

    /**
     * Null becomes "" and fitting text is unchanged; otherwise the text is cut to the width minus
     * the ellipsis width, then "..." is appended.
     */
    private String clip(String value, int width) {
        if (value == null || font.width(value) <= width) {
            return value == null ? "" : value;
        }
        return font.plainSubstrByWidth(value, Math.max(0, width - font.width("..."))) + "...";
    }

    private void computeLayout() {
        // Fits the design into the screen less 28 pixels on each axis, with a floor of 0.1; an
        // 854x480 screen gives min(826/720, 452/420) ≈ 1.076.
        scale = Math.max(0.1F, Math.min((width - 28.0F) / DESIGN_W, (height - 28.0F) / DESIGN_H));
        // Centres the scaled panel; the origin is where design point (0,0) lands on screen.
        originX = (width - Math.round(DESIGN_W * scale)) / 2;
        originY = (height - Math.round(DESIGN_H * scale)) / 2;
    }

    private int sx(int x) {
        return originX + Math.round(x * scale);
    }

    private int sy(int y) {
        return originY + Math.round(y * scale);
    }

    /**
     * Scaled sizes never drop below 1 pixel, so buttons keep a nonzero size at tiny scales.
     */
    private int sw(int value) {
        return Math.max(1, Math.round(value * scale));
    }

    private int sh(int value) {
        return Math.max(1, Math.round(value * scale));
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Closing or pressing return reopens the screen that opened this one.
        Minecraft.getInstance().setScreen(parent);
    }

    private record LineEntry(String title, String description, String icon, int completed, int total, List<TaskEntry> tasks) {
    }

    private record TaskEntry(String brief, String status) {
    }
}
