/*
 * Lists the player's own posted commissions from a server-sent NBT payload, shows details for the
 * selected one, and lets the player request its cancellation. init lays out the screen and asks
 * ClientHooks for the list. The reply arrives through update, which stores a copy and clamps the
 * selection and scroll state. Drawing happens in a fixed 720×360 design space that is scaled and
 * centred into the window, and mouse positions are mapped back into that space. The row and cancel
 * hitboxes are rebuilt on every render, so clicks act on what was last drawn; up to four rows show
 * at a time.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.client.ClientSyncedConfig;
import com.gartafen.tidalcommission.config.SourceConfig;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class PlayerCommissionManageScreen extends Screen {
    /**
     * Every rectangle and draw position below is in these design units, not screen pixels.
     */
    private static final int DESIGN_W = 720, DESIGN_H = 360;
    private static final int MARGIN_X = 14, MARGIN_Y = 18;
    private static final int TEXT = 0xFF2D2117, MUTED = 0xFF6A5440, TITLE = 0xFFF7E8C5;
    private static final ResourceLocation BACKDROP = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/board_backdrop.png");
    private static final ResourceLocation BUTTON_NEUTRAL = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_neutral.png");
    private static final ResourceLocation BUTTON_NEUTRAL_HOVER = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_neutral_hover.png");
    private static final ResourceLocation BUTTON_DANGER = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_danger.png");
    private static final ResourceLocation BUTTON_DANGER_HOVER = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_danger_hover.png");
    private final PlayerTaskBoard board;
    /**
     * Latest payload; its "tasks" list holds compounds read by key (brief, source, tier, accepted,
     * maxAccepts, remainingMillis, requirement, rewards, full, canCancel, id).
     */
    private CompoundTag data = new CompoundTag();
    private Component feedback = Component.empty();
    /**
     * Index into the full task list, not the visible row; it is clamped lazily wherever the list
     * is read.
     */
    private int selectedIndex;
    /**
     * Index of the first visible task, kept within 0..size-4 so the four visible rows never run
     * past the end.
     */
    private int scrollOffset;
    private float scale = 1f;
    private int originX, originY;
    /**
     * Refilled by drawTaskList each frame; mouseClicked tests against the rows from the previous
     * frame.
     */
    private final List<RowHitbox> rowHitboxes = new ArrayList<>();
    /**
     * Null while nothing is selected, so clicks in that area send no cancel request.
     */
    private Rect cancelButton;

    public PlayerCommissionManageScreen(PlayerTaskBoard board) {
        super(Component.translatable("screen.tidalcommission.player_commission.manage"));
        this.board = board;
    }

    @Override
    protected void init() {
        // Layout also runs every frame; computing it here gives valid scale and origin to input
        // that arrives before the first render.
        computeLayout();
        // Until update is called, data stays empty and the list shows its "no open" message.
        ClientHooks.requestPlayerCommissionList();
    }

    public void update(CompoundTag data, Component feedback) {
        // A copy is stored, so later changes to the caller's tag do not alter what is shown.
        this.data = data == null ? new CompoundTag() : data.copy();
        this.feedback = feedback == null ? Component.empty() : feedback;
        ListTag tasks = tasks();
        // Keeps the selection in range after the list shrinks, e.g. index 5 with 3 tasks becomes
        // 2; an empty list gives 0.
        if (selectedIndex >= tasks.size()) selectedIndex = Math.max(0, tasks.size() - 1);
        // With 6 tasks the offset may be at most 2; with 4 or fewer it is forced to 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, tasks.size() - 4)));
    }

    @Override
    public boolean isPauseScreen() { return false; }
    @Override
    protected void renderBlurredBackground(float partialTick) { }
    /**
     * Left empty so that super.render does not paint the default background over the board; render
     * fills its own dim overlay instead.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Either the inventory key or the mod's open-board key closes the screen outright.
        if (minecraft != null && (minecraft.options.keyInventory.matches(keyCode, scanCode) || ClientHooks.matchesOpenBoardKey(keyCode, scanCode))) {
            minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        // Screen coordinates are converted to design units so they can be tested against the fixed
        // rectangles.
        int lx = toLogicalX(mouseX), ly = toLogicalY(mouseY);
        if (returnRect().contains(lx, ly)) {
            Minecraft.getInstance().setScreen(new TidalCommissionScreen(board));
            return true;
        }
        // The click is consumed even when nothing is sent; a request goes out only for a selected
        // task whose server-sent canCancel flag is true.
        if (cancelButton != null && cancelButton.contains(lx, ly)) {
            CompoundTag selected = selectedTask();
            if (!selected.isEmpty() && selected.getBoolean("canCancel")) {
                ClientHooks.cancelPlayerCommission(selected.getString("id"));
            }
            return true;
        }
        // These hitboxes carry the task index, so selection stays correct while the list is
        // scrolled.
        for (RowHitbox row : rowHitboxes) {
            if (row.rect().contains(lx, ly)) {
                selectedIndex = row.index();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int lx = toLogicalX(mouseX), ly = toLogicalY(mouseY);
        int maxScroll = Math.max(0, tasks().size() - 4);
        if (maxScroll > 0 && listRect().contains(lx, ly)) {
            // The offset moves one row per wheel event whatever the magnitude, and scrolling up
            // (positive) lowers it; e.g. offset 1, maxScroll 2, scrollY 3.0 gives 0.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Recomputing every frame makes a window resize take effect without re-initialising.
        computeLayout();
        int lx = toLogicalX(mouseX), ly = toLogicalY(mouseY);
        graphics.fill(0, 0, width, height, 0xCC000000);
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0);
        // After this translate and scale, every draw call up to popPose uses design units.
        graphics.pose().scale(scale, scale, 1F);
        drawTexture(graphics, BACKDROP, 0, 0, DESIGN_W, DESIGN_H, 1024, 512);
        graphics.drawString(font, title, 62, 27, TITLE, false);
        drawTaskList(graphics, lx, ly);
        drawDetail(graphics, lx, ly);
        drawButton(graphics, returnRect(), lx, ly, Component.translatable("screen.tidalcommission.return"), false, true);
        if (!feedback.getString().isBlank()) drawCentered(graphics, feedback, DESIGN_W / 2, 300, 0xFFB4432C);
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawTaskList(GuiGraphics graphics, int mouseX, int mouseY) {
        rowHitboxes.clear();
        Rect list = listRect();
        drawInset(graphics, list);
        graphics.drawString(font, Component.translatable("screen.tidalcommission.player_commission.manage_list"), list.x() + 10, list.y() + 8, TEXT, false);
        ListTag tasks = tasks();
        if (tasks.isEmpty()) {
            drawWrapped(graphics, Component.translatable("screen.tidalcommission.player_commission.no_open"), list.x() + 12, list.y() + 31, list.width() - 24, MUTED, 5);
            return;
        }
        int maxScroll = Math.max(0, tasks.size() - 4);
        // The offset is clamped again here so row drawing never indexes past the end, even if the
        // list changed without update.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        // E.g. 6 tasks at offset 2 show rows for tasks 2–5; 3 tasks show 3 rows.
        int visible = Math.min(4, tasks.size() - scrollOffset);
        for (int row = 0; row < visible; row++) {
            int taskIndex = row + scrollOffset;
            CompoundTag task = tasks.getCompound(taskIndex);
            // Cards sit on a 45-unit pitch and are 40 tall, so the fourth card ends at list.y +
            // 200, inside the 210-tall inset.
            Rect card = new Rect(list.x() + 8, list.y() + 25 + row * 45, list.width() - 16, 40);
            drawCard(graphics, card, taskIndex == selectedIndex, card.contains(mouseX, mouseY));
            graphics.drawString(font, trimToWidth(task.getString("brief"), card.width() - 20), card.x() + 9, card.y() + 6, TEXT, false);
            graphics.drawString(font, Component.translatable("screen.tidalcommission.player_commission.manage_meta", sourceName(task.getString("source")), tierName(task.getInt("tier"))), card.x() + 9, card.y() + 18, MUTED, false);
            graphics.drawString(font, Component.translatable("screen.tidalcommission.player_commission.manage_accepts", task.getInt("accepted"), task.getInt("maxAccepts")), card.x() + 9, card.y() + 29, MUTED, false);
            rowHitboxes.add(new RowHitbox(taskIndex, card));
        }
    }

    private void drawDetail(GuiGraphics graphics, int mouseX, int mouseY) {
        Rect detail = detailRect();
        drawInset(graphics, detail);
        CompoundTag selected = selectedTask();
        if (selected.isEmpty()) {
            // Cleared here so a button left over from a previous selection cannot be clicked.
            cancelButton = null;
            drawWrapped(graphics, Component.translatable("screen.tidalcommission.player_commission.manage_select"), detail.x() + 16, detail.y() + 20, detail.width() - 32, MUTED, 4);
            return;
        }
        graphics.drawString(font, trimToWidth(selected.getString("brief"), detail.width() - 28), detail.x() + 14, detail.y() + 12, TEXT, false);
        graphics.drawString(font, Component.translatable("screen.tidalcommission.player_commission.manage_meta", sourceName(selected.getString("source")), tierName(selected.getInt("tier"))), detail.x() + 14, detail.y() + 27, MUTED, false);
        graphics.drawString(font, Component.translatable("screen.tidalcommission.player_commission.manage_accepts", selected.getInt("accepted"), selected.getInt("maxAccepts")), detail.x() + 190, detail.y() + 27, MUTED, false);
        graphics.drawString(font, Component.translatable("screen.tidalcommission.player_commission.manage_remaining", formatRemaining(selected.getLong("remainingMillis"))), detail.x() + 190, detail.y() + 40, MUTED, false);
        // y acts as a running cursor; each section advances it by the height it used.
        int y = detail.y() + 57;
        // The requirement is capped at two wrapped lines, matching the fixed 28-unit step that
        // follows.
        drawWrapped(graphics, Component.translatable("screen.tidalcommission.player_commission.manage_need", selected.getString("requirement")), detail.x() + 14, y, detail.width() - 28, TEXT, 2);
        y += 28;
        graphics.drawString(font, Component.translatable("screen.tidalcommission.player_commission.manage_rewards_title"), detail.x() + 14, y, TEXT, false);
        y += 14;
        ListTag rewards = selected.getList("rewards", Tag.TAG_COMPOUND);
        if (rewards.isEmpty()) {
            graphics.drawString(font, Component.translatable("screen.tidalcommission.none"), detail.x() + 24, y, MUTED, false);
            y += 13;
        } else {
            // At most four rewards are listed; e.g. 6 rewards give four lines plus a "more" line
            // with count 2.
            for (int i = 0; i < rewards.size() && i < 4; i++) {
                CompoundTag reward = rewards.getCompound(i);
                String line = "• " + rewardName(reward) + " ×" + reward.getInt("count");
                graphics.drawString(font, trimToWidth(line, detail.width() - 48), detail.x() + 24, y, MUTED, false);
                y += 13;
            }
            if (rewards.size() > 4) {
                graphics.drawString(font, Component.translatable("screen.tidalcommission.player_commission.more_rewards", rewards.size() - 4), detail.x() + 24, y, MUTED, false);
                y += 13;
            }
        }
        // A description line is drawn only while its top is at or above offset 174, which keeps
        // text clear of the cancel button at offset 180.
        int descriptionLimit = detail.y() + 174;
        for (String paragraph : paragraphs(selected.getString("full"))) {
            List<FormattedCharSequence> lines = font.split(Component.literal(paragraph), detail.width() - 28);
            for (FormattedCharSequence line : lines) {
                if (y > descriptionLimit) break;
                graphics.drawString(font, line, detail.x() + 14, y, 0xFF4B3A2A, false);
                y += 11;
            }
            // Each paragraph ends with an extra 3-unit gap; the outer break stops once the limit
            // is passed.
            y += 3;
            if (y > descriptionLimit) break;
        }
        // Anchored to the detail panel's bottom-right corner: 16 units in from the right edge and
        // 6 up from the bottom.
        cancelButton = new Rect(detail.x() + detail.width() - 116, detail.y() + detail.height() - 30, 100, 24);
        boolean available = selected.getBoolean("canCancel");
        // When cancel is unavailable the button is drawn inactive, with no hover state, greyed
        // text and a dark overlay.
        drawButton(graphics, cancelButton, mouseX, mouseY, Component.translatable(available ? "screen.tidalcommission.player_commission.cancel" : "screen.tidalcommission.player_commission.cancel_locked"), true, available);
    }

    /**
     * CompoundTag.getList yields an empty list when the key is absent or holds another type, so
     * callers need no null check.
     */
    private ListTag tasks() { return data.getList("tasks", Tag.TAG_COMPOUND); }
    private CompoundTag selectedTask() {
        ListTag tasks = tasks();
        if (tasks.isEmpty()) return new CompoundTag();
        // Reading the selection also clamps selectedIndex, as a side effect, to the current list
        // bounds.
        selectedIndex = Math.max(0, Math.min(selectedIndex, tasks.size() - 1));
        return tasks.getCompound(selectedIndex);
    }
    private Component sourceName(String id) {
        SourceConfig.SourceDefinition source = ClientSyncedConfig.sources().byId(id);
        // A source id missing from the synced config is shown as the raw id.
        return source == null ? Component.literal(id) : source.displayComponent();
    }
    private Component tierName(int tier) { return TaskUiHelper.tierDisplay(tier); }
    private String rewardName(CompoundTag reward) {
        String item = reward.getString("item");
        // A non-blank item id takes precedence; otherwise the reward's stored "name" string is
        // shown.
        return item.isBlank() ? reward.getString("name") : TaskUiHelper.itemDisplayComponent(item).getString();
    }
    private static String formatRemaining(long millis) { return TaskUiHelper.formatRemainingMillis(millis); }
    private static List<String> paragraphs(String text) {
        // A blank or null description yields one empty paragraph, so the drawing loop still runs
        // once.
        if (text == null || text.isBlank()) return List.of("");
        // CRLF and lone CR are normalised first; the -1 limit keeps trailing empty strings, so
        // blank lines still take up space.
        return List.of(text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1));
    }
    private String trimToWidth(String text, int width) {
        if (text == null) return "";
        if (font.width(text) <= width) return text;
        // Room for the "..." suffix is reserved, with at least 1 unit kept for the text itself.
        return font.plainSubstrByWidth(text, Math.max(1, width - font.width("..."))) + "...";
    }
    private void drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color, int maxLines) {
        List<FormattedCharSequence> lines = font.split(text, Math.max(1, width));
        // Lines are 11 units apart and at most maxLines are drawn; any further lines are dropped.
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) graphics.drawString(font, lines.get(i), x, y + i * 11, color, false);
    }
    private void drawInset(GuiGraphics graphics, Rect rect) { graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), 0x66351F13); graphics.fill(rect.x() + 2, rect.y() + 2, rect.x() + rect.width() - 2, rect.y() + rect.height() - 2, 0xE8EFDFBD); }
    /**
     * Selected takes priority over hovered for the border colour, and only a selected card gets
     * the lighter fill.
     */
    private void drawCard(GuiGraphics graphics, Rect rect, boolean selected, boolean hovered) { int border = selected ? 0xFFE2C46D : hovered ? 0xFFC9B483 : 0xFF7C6B58; graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), border); graphics.fill(rect.x() + 2, rect.y() + 2, rect.x() + rect.width() - 2, rect.y() + rect.height() - 2, selected ? 0xFFFFF1C8 : 0xFFF5E8C8); }
    /**
     * Label text scales down to fit the width minus 8 units, never up; e.g. a 120-wide label on a
     * 100-wide button uses 92/120 ≈ 0.77.
     */
    private void drawButton(GuiGraphics graphics, Rect rect, int mouseX, int mouseY, Component text, boolean danger, boolean active) { boolean hover = active && rect.contains(mouseX, mouseY); ResourceLocation texture = danger ? (hover ? BUTTON_DANGER_HOVER : BUTTON_DANGER) : (hover ? BUTTON_NEUTRAL_HOVER : BUTTON_NEUTRAL); drawTexture(graphics, texture, rect.x(), rect.y(), rect.width(), rect.height(), 256, 64); float buttonTextScale = Math.min(1F, (rect.width() - 8F) / Math.max(1, font.width(text))); graphics.pose().pushPose(); graphics.pose().translate(rect.x() + rect.width() / 2F, rect.y() + (rect.height() - font.lineHeight * buttonTextScale) / 2F - 1F, 1F); graphics.pose().scale(buttonTextScale, buttonTextScale, 1F); graphics.drawString(font, text, -font.width(text) / 2, 0, active ? TITLE : 0xFFAAA096, false); graphics.pose().popPose(); if (!active) graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), 0x55000000); }
    /**
     * The whole texture is drawn at its native size and scaled to the target box, with blending
     * enabled so its alpha shows.
     */
    private void drawTexture(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int textureWidth, int textureHeight) { graphics.pose().pushPose(); graphics.pose().translate(x, y, 0); graphics.pose().scale(width / (float) textureWidth, height / (float) textureHeight, 1F); RenderSystem.enableBlend(); graphics.blit(texture, 0, 0, 0F, 0F, textureWidth, textureHeight, textureWidth, textureHeight); RenderSystem.disableBlend(); graphics.pose().popPose(); }
    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int color) { graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, false); }
    /**
     * The scale fits the design box inside the window minus margins, never below 0.1; e.g. 960×540
     * gives min(932/720, 504/360) ≈ 1.294, so origin is (14, 37).
     */
    private void computeLayout() { float availableW = Math.max(1F, width - MARGIN_X * 2f), availableH = Math.max(1F, height - MARGIN_Y * 2f); scale = Math.max(.1F, Math.min(availableW / DESIGN_W, availableH / DESIGN_H)); int scaledW = Math.round(DESIGN_W * scale), scaledH = Math.round(DESIGN_H * scale); originX = Math.max(MARGIN_X, (width - scaledW) / 2); originY = Math.max(MARGIN_Y, (height - scaledH) / 2); }
    /**
     * Inverts the translate and scale from render; the floor on scale avoids division by zero.
     */
    private int toLogicalX(double mouseX) { return Math.round((float) ((mouseX - originX) / Math.max(scale, .0001F))); }
    private int toLogicalY(double mouseY) { return Math.round((float) ((mouseY - originY) / Math.max(scale, .0001F))); }
    private Rect listRect() { return new Rect(72, 82, 200, 210); }
    private Rect detailRect() { return new Rect(292, 82, 350, 210); }
    private Rect returnRect() { return new Rect(548, 318, 96, 24); }
    private record RowHitbox(int index, Rect rect) { }
    /**
     * Half-open bounds: the right and bottom edges belong to the neighbouring area.
     */
    private record Rect(int x, int y, int width, int height) { boolean contains(double px, double py) { return px >= x && px < x + width && py >= y && py < y + height; } }
}
