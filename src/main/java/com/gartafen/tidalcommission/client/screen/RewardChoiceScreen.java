/*
 * Shows a modal where the player picks a fixed number of rewards for a task slot that is waiting
 * on a reward choice, paging through the options three cards at a time. All drawing and
 * hit-testing happen in a fixed 620x360 design space that is scaled and centred on the window.
 * render and mouseClicked each recompute the same card and button rectangles from firstOption, so
 * what is drawn and what is clicked stay aligned. Chosen option indexes are sent through
 * ClientHooks.claimRewardChoice, after which claimPending locks the claim button. Closing the
 * screen returns to a TidalCommissionScreen over the same board.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskReward;
import com.gartafen.tidalcommission.task.model.TaskRewardOption;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.gartafen.tidalcommission.task.runtime.TaskSlotRuntime;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class RewardChoiceScreen extends Screen {
    private static final int DESIGN_W = 620;
    private static final int DESIGN_H = 360;
    private static final int MARGIN = 14;
    private static final int CARD_W = 164;
    private static final int CARD_H = 178;
    private static final int CARD_GAP = 14;
    private static final int VISIBLE = 3;

    private final PlayerTaskBoard board;
    private final int slotIndex;
    /**
     * Option indexes in click order. The linked set ignores a repeated index and keeps insertion
     * order, so the claimed array lists options in the order they were picked.
     */
    private final LinkedHashSet<Integer> selected = new LinkedHashSet<>();
    private float scale = 1.0F;
    private int originX;
    private int originY;
    /**
     * Index of the leftmost visible card. It moves in steps of VISIBLE, so pages start at 0, 3, 6
     * and so on.
     */
    private int firstOption;
    /**
     * Set when a claim is sent and never cleared in this class, so the claim button stays disabled
     * for the rest of this screen's life.
     */
    private boolean claimPending;

    public RewardChoiceScreen(PlayerTaskBoard board, int slotIndex) {
        super(Component.translatable("screen.tidalcommission.reward_choice_title"));
        this.board = board;
        this.slotIndex = slotIndex;
    }

    public int slotIndex() { return slotIndex; }

    @Override
    protected void init() {
        computeLayout();
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        computeLayout();
    }

    private void computeLayout() {
        // Picks the largest scale at which the design fits inside the margins, with a floor of
        // 0.1. Example: an 854x480 window gives min(826/620, 452/360) = min(1.332, 1.256) = 1.256.
        // Then originX = (854 - 779) / 2 = 37 and originY = (480 - 452) / 2 = 14.
        scale = Math.max(0.1F, Math.min((width - MARGIN * 2) / (float) DESIGN_W, (height - MARGIN * 2) / (float) DESIGN_H));
        originX = (width - Math.round(DESIGN_W * scale)) / 2;
        originY = (height - Math.round(DESIGN_H * scale)) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xCC000000);
        // The mouse is converted to design units before the pose transform, so hover tests compare
        // against the same unscaled Rect values that are drawn.
        int lx = toLogicalX(mouseX);
        int ly = toLogicalY(mouseY);
        // The push and pop bracket the scale, so super.render afterwards draws any widgets in
        // plain screen pixels.
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);

        graphics.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7);
        graphics.fill(5, 5, DESIGN_W - 5, DESIGN_H - 5, 0xFFAD8657);
        graphics.fill(12, 12, DESIGN_W - 12, DESIGN_H - 12, 0xFFE9D8B5);
        graphics.drawCenteredString(this.font, this.title, DESIGN_W / 2, 24, 0xFF2D2117);

        // The definition is read again every frame, so once the slot leaves REWARD_PENDING the
        // screen switches to the no-task message on its own.
        TaskDefinition definition = definition();
        if (definition == null) {
            graphics.drawCenteredString(this.font, Component.translatable("screen.tidalcommission.no_task"),
                    DESIGN_W / 2, 170, 0xFF9A3328);
        } else {
            graphics.drawCenteredString(this.font,
                    Component.translatable("screen.tidalcommission.reward_choice_hint", definition.rewardChoiceCount()),
                    DESIGN_W / 2, 48, 0xFF6A5440);
            renderOptions(graphics, definition, lx, ly);
            Rect previous = new Rect(38, 277, 46, 22);
            Rect next = new Rect(536, 277, 46, 22);
            Rect confirm = new Rect(DESIGN_W / 2 - 95, DESIGN_H - 44, 190, 24);
            drawButton(graphics, previous, lx, ly, Component.literal("<"), firstOption > 0);
            // The next arrow is enabled only while options exist beyond the current window.
            drawButton(graphics, next, lx, ly, Component.literal(">"), firstOption + VISIBLE < definition.rewardOptions().size());
            drawButton(graphics, confirm, lx, ly,
                    claimPending ? Component.translatable("screen.tidalcommission.reward_choice_pending")
                            : Component.translatable("screen.tidalcommission.reward_choice_claim",
                                    selected.size(), definition.rewardChoiceCount()),
                    !claimPending && selected.size() == definition.rewardChoiceCount());
        }
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderOptions(GuiGraphics graphics, TaskDefinition definition, int mouseX, int mouseY) {
        List<TaskRewardOption> options = definition.rewardOptions();
        // Cards on this page. Example: with 7 options and firstOption 6 this gives min(3, 1) = 1.
        // The max(0, ...) keeps the count at zero if firstOption is ever past the end.
        int visible = Math.min(VISIBLE, Math.max(0, options.size() - firstOption));
        int totalWidth = visible * CARD_W + Math.max(0, visible - 1) * CARD_GAP;
        // Centres the row of cards. Three cards take 3*164 + 2*14 = 520 units, so startX = 50. A
        // single card takes 164, so startX = 228.
        int startX = (DESIGN_W - totalWidth) / 2;
        for (int offset = 0; offset < visible; offset++) {
            int optionIndex = firstOption + offset;
            TaskRewardOption option = options.get(optionIndex);
            Rect card = new Rect(startX + offset * (CARD_W + CARD_GAP), 78, CARD_W, CARD_H);
            boolean chosen = selected.contains(optionIndex);
            boolean hovered = card.contains(mouseX, mouseY);
            int border = chosen ? 0xFF5D8B45 : hovered ? 0xFFC28B45 : 0xFF9B7B53;
            graphics.fill(card.x(), card.y(), card.right(), card.bottom(), border);
            graphics.fill(card.x() + 3, card.y() + 3, card.right() - 3, card.bottom() - 3,
                    chosen ? 0xFFF2ECD5 : 0xFFF7EBD1);
            // A blank display name falls back to a numbered label using the 1-based option index.
            Component name = option.display().isBlank()
                    ? Component.translatable("screen.tidalcommission.reward_choice_option", optionIndex + 1)
                    : Component.literal(option.display());
            graphics.drawCenteredString(this.font, name, card.centerX(), card.y() + 13, 0xFF3A291C);
            int y = card.y() + 42;
            // At most five rewards are listed per card, each placed 28 units below the previous
            // one. Rewards past the fifth are not drawn.
            for (int rewardIndex = 0; rewardIndex < option.rewards().size() && rewardIndex < 5; rewardIndex++) {
                TaskReward reward = option.rewards().get(rewardIndex);
                graphics.drawWordWrap(this.font, TaskUiHelper.rewardDisplay(reward),
                        card.x() + 12, y, card.width() - 24, 0xFF4B3826);
                y += 28;
            }
            if (chosen) {
                graphics.drawCenteredString(this.font,
                        Component.translatable("screen.tidalcommission.reward_choice_selected"),
                        card.centerX(), card.bottom() - 20, 0xFF357044);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        int lx = toLogicalX(mouseX);
        int ly = toLogicalY(mouseY);
        TaskDefinition definition = definition();
        if (definition == null) return true;
        // This repeats renderOptions' layout math exactly. If the card geometry changes in one
        // place it must change in the other, or clicks will hit the wrong cards.
        int visible = Math.min(VISIBLE, Math.max(0, definition.rewardOptions().size() - firstOption));
        int totalWidth = visible * CARD_W + Math.max(0, visible - 1) * CARD_GAP;
        int startX = (DESIGN_W - totalWidth) / 2;
        for (int offset = 0; offset < visible; offset++) {
            int optionIndex = firstOption + offset;
            Rect card = new Rect(startX + offset * (CARD_W + CARD_GAP), 78, CARD_W, CARD_H);
            if (card.contains(lx, ly)) {
                // Clicking a chosen card deselects it. An unchosen card is added only while below
                // the required count, so once the count is full another card must be deselected
                // first.
                if (selected.contains(optionIndex)) {
                    selected.remove(optionIndex);
                } else if (selected.size() < definition.rewardChoiceCount()) {
                    selected.add(optionIndex);
                }
                // Any click on a card is consumed, even when the selection did not change.
                return true;
            }
        }
        // These hitboxes duplicate the button rects built in render.
        if (new Rect(38, 277, 46, 22).contains(lx, ly) && firstOption > 0) {
            // Steps back one page. Example: firstOption 3 becomes 0, and a value of 2 would also
            // clamp to 0.
            firstOption = Math.max(0, firstOption - VISIBLE);
            return true;
        }
        if (new Rect(536, 277, 46, 22).contains(lx, ly)
                && firstOption + VISIBLE < definition.rewardOptions().size()) {
            // Steps forward one page, clamped to the last index so at least one card stays
            // visible. Example: with 7 options the pages start at 0, 3 and then 6.
            firstOption = Math.min(definition.rewardOptions().size() - 1, firstOption + VISIBLE);
            return true;
        }
        if (new Rect(DESIGN_W / 2 - 95, DESIGN_H - 44, 190, 24).contains(lx, ly)
                && !claimPending && selected.size() == definition.rewardChoiceCount()) {
            claimPending = true;
            // Selection indexes are unboxed in insertion order and sent together with this
            // screen's slot index.
            ClientHooks.claimRewardChoice(slotIndex, selected.stream().mapToInt(Integer::intValue).toArray());
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        // Closing reopens the board screen instead of leaving the game with no screen.
        if (this.minecraft != null) this.minecraft.setScreen(new TidalCommissionScreen(board));
    }

    private void drawButton(GuiGraphics graphics, Rect rect, int mouseX, int mouseY, Component text, boolean active) {
        int color = !active ? 0xFF9B917F : rect.contains(mouseX, mouseY) ? 0xFF8B6B42 : 0xFF765735;
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), color);
        graphics.drawCenteredString(this.font, text, rect.centerX(), rect.y() + 7, active ? 0xFFF7F0E6 : 0xFFD2C9B8);
    }

    private TaskDefinition definition() {
        TaskSlotRuntime runtime = board.slot(slotIndex);
        // Returns null for any other slot state. Both render and mouseClicked treat null as
        // "nothing to choose".
        return runtime.state() == TaskSlotState.REWARD_PENDING ? runtime.definition() : null;
    }

    /**
     * These invert the translate and scale used in render. Example: mouse x 300 with originX 37
     * and scale 1.256 gives floor(263 / 1.256) = 209. The 0.0001 floor keeps the division defined.
     */
    private int toLogicalX(double x) { return Mth.floor((x - originX) / Math.max(0.0001F, scale)); }
    private int toLogicalY(double y) { return Mth.floor((y - originY) / Math.max(0.0001F, scale)); }

    private record Rect(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        int centerX() { return x + width / 2; }
        /**
         * The rectangle is half-open: right and bottom edges are excluded, so two touching rects
         * never both claim the same pixel.
         */
        boolean contains(double px, double py) { return px >= x && px < right() && py >= y && py < bottom(); }
    }
}
