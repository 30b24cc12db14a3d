/*
 * Keeps a static, client-side list of tracked board slots and draws those tasks as a panel in a
 * screen corner. sync reconciles that list with the board. It drops slots whose task is no longer
 * trackable, forgets mutes for tasks that have left the board, trims the list to the configured
 * limit and fills free places in slot order with unmuted tasks. toggleTracking and cycleExpanded
 * edit the list and the single expanded slot, whose unfinished objectives are listed under its
 * line. render and cycleExpanded call sync first. render sizes the panel from its text, then
 * scales, anchors and clamps it.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.client.ClientUiSettings;
import com.gartafen.tidalcommission.task.TaskInventoryHelper;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskRequirement;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.gartafen.tidalcommission.task.runtime.TaskSlotRuntime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Client-side commission HUD tracker with stable tracked slots and adaptive geometry. */
public final class CommissionTrackerHud {
    /**
     * Used here only as the initial capacity of TRACKED_SLOTS; the limit that is enforced comes
     * from ClientUiSettings.maxTrackedTasks().
     */
    public static final int MAX_TRACKED = 3;

    /**
     * Bounds for the unscaled panel width; text that does not fit inside MAX_PANEL_WIDTH is cut
     * with an ellipsis by trim.
     */
    private static final int MIN_PANEL_WIDTH = 88;
    private static final int MAX_PANEL_WIDTH = 196;
    private static final int LINE_HEIGHT = 9;
    private static final int HEADER_HEIGHT = 10;
    private static final int SAFE_MARGIN = 3;
    /**
     * Colours are ARGB with a fully opaque alpha byte.
     */
    private static final int TEXT = 0xFFFFFFFF;
    private static final int MUTED = 0xFFB8B8B8;
    private static final int ACTIVE = 0xFFFFD75F;

    /**
     * Slot indices in tracking order: manual tracks are appended, trimming removes from the end,
     * and the first entry is the fallback expanded slot.
     */
    private static final List<Integer> TRACKED_SLOTS = new ArrayList<>(MAX_TRACKED);
    /** Instances the player untracked by hand; they are not tracked again automatically while active. */
    private static final Set<String> MUTED_INSTANCES = new HashSet<>();

    /**
     * -1 means no slot is expanded; otherwise it is kept equal to an entry of TRACKED_SLOTS by
     * sync and toggleTracking.
     */
    private static int expandedSlot = -1;

    private CommissionTrackerHud() {}

    public static void sync(PlayerTaskBoard board) {
        if (board == null) {
            reset();
            return;
        }

        // Mutes whose key no longer names a trackable task are dropped, so a task that finished or
        // was replaced does not stay muted.
        Set<String> activeInstances = new HashSet<>();
        for (int slot = 0; slot < PlayerTaskBoard.SLOT_COUNT; slot++) {
            TaskSlotRuntime runtime = board.slot(slot);
            if (isTrackable(runtime)) activeInstances.add(instanceKey(slot, runtime));
        }
        MUTED_INSTANCES.removeIf(key -> !activeInstances.contains(key));

        TRACKED_SLOTS.removeIf(slot -> !isTrackable(board.slot(slot)));
        // If the limit was lowered, removing from the end keeps the earliest tracked slots.
        int limit = ClientUiSettings.maxTrackedTasks();
        while (TRACKED_SLOTS.size() > limit) TRACKED_SLOTS.removeLast();
        // Fill free tracker places up to the configured limit with trackable, unmuted tasks.
        for (int slot = 0; slot < PlayerTaskBoard.SLOT_COUNT && TRACKED_SLOTS.size() < limit; slot++) {
            TaskSlotRuntime runtime = board.slot(slot);
            if (isTrackable(runtime) && !TRACKED_SLOTS.contains(slot)
                    && !MUTED_INSTANCES.contains(instanceKey(slot, runtime))) {
                TRACKED_SLOTS.add(slot);
            }
        }
        // Falls back to the first tracked slot, or -1 when nothing is tracked.
        if (!TRACKED_SLOTS.contains(expandedSlot)) {
            expandedSlot = TRACKED_SLOTS.isEmpty() ? -1 : TRACKED_SLOTS.getFirst();
        }
    }

    /**
     * UNTRACKED also mutes the task so sync does not re-add it; FULL and UNAVAILABLE leave all
     * state unchanged.
     */
    public static ToggleResult toggleTracking(PlayerTaskBoard board, int slot) {
        if (board == null || slot < 0 || slot >= PlayerTaskBoard.SLOT_COUNT) return ToggleResult.UNAVAILABLE;
        TaskSlotRuntime runtime = board.slot(slot);
        if (!isTrackable(runtime)) return ToggleResult.UNAVAILABLE;

        int existing = TRACKED_SLOTS.indexOf(slot);
        if (existing >= 0) {
            TRACKED_SLOTS.remove(Integer.valueOf(slot));
            // Only this slot's current task is suppressed; a different task in the slot can be tracked again.
            MUTED_INSTANCES.add(instanceKey(slot, runtime));
            if (expandedSlot == slot) expandedSlot = TRACKED_SLOTS.isEmpty() ? -1 : TRACKED_SLOTS.getFirst();
            return ToggleResult.UNTRACKED;
        }
        // The FULL check compares against the current list without calling sync first.
        if (TRACKED_SLOTS.size() >= ClientUiSettings.maxTrackedTasks()) return ToggleResult.FULL;

        // Tracking by hand lifts any earlier mute on this task instance, and the new slot becomes
        // the expanded one.
        MUTED_INSTANCES.remove(instanceKey(slot, runtime));
        TRACKED_SLOTS.add(slot);
        expandedSlot = slot;
        ClientUiSettings.setTrackerEnabled(true);
        return ToggleResult.TRACKED;
    }

    public static boolean isTracked(int slot) { return TRACKED_SLOTS.contains(slot); }

    public static void cycleExpanded(PlayerTaskBoard board) {
        sync(board);
        if (TRACKED_SLOTS.isEmpty()) return;
        // Advances to the next tracked slot, wrapping; for example, with [2, 0, 4] and slot 4
        // expanded, index 2 gives (2 + 1) % 3 = 0, so slot 2 becomes expanded.
        int index = TRACKED_SLOTS.indexOf(expandedSlot);
        expandedSlot = TRACKED_SLOTS.get((index + 1) % TRACKED_SLOTS.size());
        ClientUiSettings.setTrackerEnabled(true);
    }

    public static boolean toggleVisible() {
        boolean enabled = !ClientUiSettings.trackerEnabled();
        ClientUiSettings.setTrackerEnabled(enabled);
        return enabled;
    }

    public static void reset() {
        TRACKED_SLOTS.clear();
        MUTED_INSTANCES.clear();
        expandedSlot = -1;
    }

    /**
     * Draws nothing while any screen is open, the GUI is hidden, the tracker is disabled or no
     * world is loaded.
     */
    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker, PlayerTaskBoard board) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientUiSettings.trackerEnabled() || minecraft.player == null || minecraft.level == null
                || minecraft.screen != null || minecraft.options.hideGui) return;

        sync(board);
        if (TRACKED_SLOTS.isEmpty()) return;

        Font font = minecraft.font;
        Component title = Component.translatable("hud.tidalcommission.tracker");
        List<HudLine> lines = new ArrayList<>();
        for (int slot : List.copyOf(TRACKED_SLOTS)) {
            TaskSlotRuntime runtime = board.slot(slot);
            boolean expanded = slot == expandedSlot;
            // sync has just run, so every tracked runtime is in progress and has a definition.
            lines.add(new HudLine(Component.literal(runtime.definition().briefDescription()),
                    remainingTime(runtime, minecraft.level.getGameTime()), expanded ? ACTIVE : TEXT));
            if (expanded) {
                for (Component objective : objectiveLines(runtime, minecraft)) {
                    lines.add(new HudLine(Component.literal("  ").append(objective), Component.empty(), MUTED));
                }
            }
        }

        // Each line needs its left text plus, when there is right-hand text, that width and a
        // 4-pixel gap.
        int contentWidth = font.width(title);
        for (HudLine line : lines) {
            int rightWidth = font.width(line.right());
            contentWidth = Math.max(contentWidth, font.width(line.left()) + (rightWidth > 0 ? rightWidth + 4 : 0));
        }
        // Adds 2 pixels of padding per side and clamps: contentWidth 150 gives 154, 60 gives 88,
        // and 250 gives 196 with the lines trimmed.
        int width = Math.max(MIN_PANEL_WIDTH, Math.min(MAX_PANEL_WIDTH, contentWidth + 4));
        int height = HEADER_HEIGHT + lines.size() * LINE_HEIGHT;
        float scale = ClientUiSettings.hudScale();
        // The scaled size is used only to place the panel; drawing uses unscaled coordinates under
        // the pose scale.
        int scaledWidth = Math.round(width * scale);
        int scaledHeight = Math.round(height * scale);
        // Anchor the panel to the chosen corner, then keep it inside the screen.
        int x = switch (ClientUiSettings.hudAnchor()) {
            case TOP_LEFT, BOTTOM_LEFT -> SAFE_MARGIN + ClientUiSettings.hudHorizontalMargin();
            case TOP_RIGHT, BOTTOM_RIGHT -> graphics.guiWidth() - scaledWidth - SAFE_MARGIN - ClientUiSettings.hudHorizontalMargin();
        };
        int y = switch (ClientUiSettings.hudAnchor()) {
            case TOP_LEFT, TOP_RIGHT -> SAFE_MARGIN + ClientUiSettings.hudVerticalMargin();
            case BOTTOM_LEFT, BOTTOM_RIGHT -> graphics.guiHeight() - scaledHeight - SAFE_MARGIN - ClientUiSettings.hudVerticalMargin();
        };
        // The Math.max keeps the upper bound at least SAFE_MARGIN, so a panel wider or taller than
        // the screen sticks to the left or top margin.
        x = Mth.clamp(x, SAFE_MARGIN, Math.max(SAFE_MARGIN, graphics.guiWidth() - scaledWidth - SAFE_MARGIN));
        y = Mth.clamp(y, SAFE_MARGIN, Math.max(SAFE_MARGIN, graphics.guiHeight() - scaledHeight - SAFE_MARGIN));

        // The header alpha base (170) is higher than the rows' base (128), so at any opacity
        // setting the header is darker.
        int background = argb(Math.round(128 * ClientUiSettings.hudOpacity()), 0x000000);
        int headerBackground = argb(Math.round(170 * ClientUiSettings.hudOpacity()), 0x000000);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.fill(0, 0, width, HEADER_HEIGHT, headerBackground);
        graphics.drawCenteredString(font, trim(font, title, width - 4), width / 2, 1, TEXT);
        int lineY = HEADER_HEIGHT;
        for (HudLine line : lines) {
            graphics.fill(0, lineY, width, lineY + LINE_HEIGHT, background);
            int rightWidth = font.width(line.right());
            // Leaves 2 pixels of padding per side and, if right-hand text exists, its width plus a
            // 4-pixel gap.
            int leftLimit = width - 4 - (rightWidth > 0 ? rightWidth + 4 : 0);
            graphics.drawString(font, trim(font, line.left(), leftLimit), 2, lineY, line.color(), false);
            if (rightWidth > 0) graphics.drawString(font, line.right(), width - 2 - rightWidth, lineY, MUTED, false);
            lineY += LINE_HEIGHT;
        }
        graphics.pose().popPose();
    }

    /**
     * For inventory requirements not delivered by deposit, progress is the live count in the
     * player's inventory rather than the stored value. Finished objectives are skipped. Once limit
     * lines are filled, each further unfinished objective is counted as hidden. The last shown
     * line is then replaced by a "more" line counting hidden + 1, since that line is hidden too.
     * For example, limit 3 with 5 unfinished objectives shows 2 objectives and "more 3".
     */
    private static List<Component> objectiveLines(TaskSlotRuntime runtime, Minecraft minecraft) {
        int limit = ClientUiSettings.expandedObjectiveLines();
        List<Component> lines = new ArrayList<>(limit);
        TaskDefinition definition = runtime.definition();
        if (definition == null) return lines;

        int hidden = 0;
        for (int index = 0; index < definition.requirements().size(); index++) {
            TaskRequirement requirement = definition.requirements().get(index);
            int progress = runtime.objectiveProgress(index);
            if (requirement.isInventoryRequirement() && requirement.deliveryMode() != TaskRequirement.DeliveryMode.DEPOSIT
                    && minecraft.player != null) {
                progress = TaskInventoryHelper.countRequirement(minecraft.player, requirement);
            }
            progress = Math.min(progress, requirement.count());
            if (progress >= requirement.count()) continue;
            if (lines.size() >= limit) hidden++;
            else lines.add(objectiveProgress(requirement, progress));
        }
        if (lines.isEmpty()) lines.add(Component.translatable("hud.tidalcommission.objectives_complete"));
        else if (hidden > 0) {
            lines.set(lines.size() - 1, Component.translatable("hud.tidalcommission.more_objectives", hidden + 1));
        }
        return lines;
    }

    /**
     * Puts alpha in the top byte over the low 24 bits of rgb; argb(128, 0x000000) gives
     * 0x80000000.
     */
    private static int argb(int alpha, int rgb) { return (alpha << 24) | (rgb & 0x00FFFFFF); }

    /**
     * The inventory label uses the display text if it is not blank, else the item's display name
     * for type "item", else the raw target, followed by "progress/count".
     */
    private static Component objectiveProgress(TaskRequirement requirement, int progress) {
        if (requirement.isInventoryRequirement()) {
            String name = requirement.display() != null && !requirement.display().isBlank()
                    ? requirement.display()
                    : "item".equalsIgnoreCase(requirement.type())
                        ? TaskUiHelper.itemDisplayComponent(requirement.target()).getString()
                        : requirement.target();
            return Component.literal(name + "  " + progress + "/" + requirement.count());
        }
        return TaskUiHelper.requirementDisplay(requirement, progress);
    }

    /**
     * A deadline of zero or less means unlimited. Remaining ticks become seconds rounded up (20
     * ticks each): 61 ticks gives 80 / 20 = 4, shown as "0:04". 3700 seconds shows as "1:01:40". A
     * passed deadline clamps to "0:00".
     */
    private static Component remainingTime(TaskSlotRuntime runtime, long gameTime) {
        if (runtime.deadlineGameTime() <= 0L) return Component.translatable("hud.tidalcommission.unlimited");
        long seconds = Math.max(0L, runtime.deadlineGameTime() - gameTime + 19L) / 20L;
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        long remainder = seconds % 60L;
        if (hours > 0L) return Component.literal(hours + ":" + twoDigits(minutes) + ":" + twoDigits(remainder));
        return Component.literal(minutes + ":" + twoDigits(remainder));
    }

    private static String twoDigits(long value) { return value < 10L ? "0" + value : String.valueOf(value); }

    /** Cuts the text to fit maxWidth, ending it with an ellipsis. */
    private static Component trim(Font font, Component component, int maxWidth) {
        // Returns the original component, keeping its styling, when it fits; a cut result is a
        // plain literal.
        String value = component.getString();
        if (font.width(value) <= maxWidth) return component;
        String suffix = "\u2026";
        // Requests at least width 1 so a very small maxWidth still keeps some text before the
        // ellipsis.
        return Component.literal(font.plainSubstrByWidth(value, Math.max(1, maxWidth - font.width(suffix))) + suffix);
    }

    private static boolean isTrackable(TaskSlotRuntime runtime) {
        // Only in-progress tasks with a definition are tracked; render relies on the definition
        // being present.
        return runtime != null && runtime.state() == TaskSlotState.IN_PROGRESS && runtime.definition() != null;
    }

    private static String instanceKey(int slot, TaskSlotRuntime runtime) {
        // The key joins slot and task id, so the same task in another slot or a new task in this
        // slot is a separate instance for muting.
        return slot + ":" + (runtime.definition() == null ? "" : runtime.definition().id());
    }

    /**
     * Outcome of toggleTracking: added, removed and muted, refused because the limit is reached,
     * or no trackable task in that slot.
     */
    public enum ToggleResult { TRACKED, UNTRACKED, FULL, UNAVAILABLE }

    /**
     * One panel row: left text, right text (remaining time, empty for objective rows) and the
     * colour of the left text.
     */
    private record HudLine(Component left, Component right, int color) {}
}
