/*
 * Shows a detail view of one commission slot from a player task board: hearts, a source and status
 * header, a scrollable description, objective and reward columns, the remaining time, and four
 * buttons (submit, abandon, track, return). Layout is rebuilt on init and resize in a canvas space
 * whose size is the window size divided by detailStableScale. render, mouseClicked and
 * mouseScrolled divide mouse positions by that same scale, so hit-testing lines up with drawing.
 * Submit and abandon first open a confirmation panel held in confirmMode, which takes every left
 * click while it is open. Slot data is re-read from the board on each frame and tick, and results
 * from outside arrive through onSubmitRejected and canStayOpen.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.client.ClientSyncedConfig;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskReward;
import com.gartafen.tidalcommission.task.model.TaskRewardOption;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.gartafen.tidalcommission.task.runtime.TaskSlotRuntime;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class TidalCommissionDetailScreen extends Screen {
    /**
     * Pixel size of the scroll background texture; every layout fraction below is taken against
     * this size after it is multiplied by drawScale.
     */
    private static final int TEXTURE_WIDTH = 512;
    private static final int TEXTURE_HEIGHT = 341;
    /**
     * Coordinate space used by templateW and templateH, which map its units onto the scroll
     * texture: three template units per texture pixel across.
     */
    private static final int TEMPLATE_WIDTH = 1536;
    private static final int TEMPLATE_HEIGHT = 1024;
    /**
     * The canvas aims to look as it would at this GUI scale, whatever scale the player has chosen.
     */
    private static final float DETAIL_TARGET_GUI_SCALE = 3.0F;
    /**
     * Smallest canvas the layout is designed for; detailStableScale shrinks the canvas scale so
     * the canvas never gets smaller than this unless the 0.35 floor applies.
     */
    private static final float MIN_DETAIL_CANVAS_WIDTH = 760.0F;
    private static final float MIN_DETAIL_CANVAS_HEIGHT = 560.0F;
    /**
     * Upper bound for body and header text scale; detailTextScale only lowers it on small draws.
     */
    private static final float DETAIL_TEXT_SCALE = 1.45F;
    private static final float DETAIL_HINT_SCALE = 1.45F;

    /**
     * Margins in canvas units kept clear around the scroll when it is fitted into the canvas.
     */
    private static final int SIDE_SAFE_MARGIN = 18;
    private static final int TOP_SAFE_MARGIN = 18;
    private static final int BOTTOM_SAFE_MARGIN = 22;
    /**
     * Distance above the scroll's top edge at which the tip line is drawn.
     */
    private static final int TIP_GAP = 26;

    private static final ResourceLocation SCROLL_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/commission_detail_scroll_clean.png");
    private static final ResourceLocation HEART_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/hardcore_heart.png");

    private static final ResourceLocation PANEL_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/parchment_panel.png");
    private static final ResourceLocation PANEL_COMPACT_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/parchment_panel_compact.png");
    private static final ResourceLocation BUTTON_ACCEPT_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_accept.png");
    private static final ResourceLocation BUTTON_ACCEPT_HOVER_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_accept_hover.png");
    private static final ResourceLocation BUTTON_DANGER_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_danger.png");
    private static final ResourceLocation BUTTON_DANGER_HOVER_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_danger_hover.png");
    private static final ResourceLocation BUTTON_NEUTRAL_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_neutral.png");
    private static final ResourceLocation BUTTON_NEUTRAL_HOVER_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_neutral_hover.png");
    private static final ResourceLocation BUTTON_CONFIRM_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_confirm.png");
    private static final ResourceLocation BUTTON_CONFIRM_HOVER_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_confirm_hover.png");
    private static final ResourceLocation BUTTON_WAIT_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_wait.png");
    private static final ResourceLocation BUTTON_WAIT_HOVER_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/button_wait_hover.png");

    /**
     * Board that owns the slot; it is passed back to the board screen on return so the same
     * instance is reused.
     */
    private final PlayerTaskBoard board;
    /**
     * Slot shown by this screen; also used for tracking and for server requests.
     */
    private final int slotIndex;
    /**
     * Scale from scroll-texture pixels to canvas units, set by rebuildLayout.
     */
    private float drawScale = 1.0F;
    private int drawX;
    private int drawY;
    private int drawWidth;
    private int drawHeight;
    /**
     * Canvas size in canvas units, i.e. screen size divided by the stable scale; used to center
     * the tip and remaining-time lines.
     */
    private int detailCanvasWidth;
    private int detailCanvasHeight;

    /**
     * Hit and draw rectangles in canvas coordinates, rebuilt on every init or resize; null until
     * init has run.
     */
    private Rect submitButton;
    private Rect abandonButton;
    private Rect trackButton;
    private Rect returnButton;
    private Rect bodyRect;

    /**
     * Confirmation panel and its two buttons, laid out even while hidden so they are ready when
     * confirmMode changes.
     */
    private Rect confirmPanel;
    private Rect confirmYesButton;
    private Rect confirmNoButton;

    /**
     * Which action the confirmation panel is asking about; NONE hides the panel and turns the main
     * buttons back on.
     */
    private ConfirmMode confirmMode = ConfirmMode.NONE;
    /**
     * Temporary tip text; an empty component means render shows the default tip.
     */
    private Component tipOverride = Component.empty();
    /**
     * Ticks left before tipOverride is cleared; tick counts it down.
     */
    private int tipTicks;
    /**
     * Upward scroll of the description in canvas units, kept between 0 and the max computed in
     * mouseScrolled.
     */
    private int bodyScroll;
    /**
     * Set when a submit request is sent; blocks a second submit until onSubmitRejected clears it.
     */
    private boolean submitPending;

    public TidalCommissionDetailScreen(PlayerTaskBoard board, int slotIndex) {
        super(Component.translatable("screen.tidalcommission.detail_title"));
        this.board = board;
        this.slotIndex = slotIndex;
    }

    /**
     * Exposes the slot so outside code can tell which slot this screen shows.
     */
    public int slotIndex() {
        return slotIndex;
    }

    /**
     * Returning false keeps the game running in single player while the view is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Keep the world visible behind the detail view.
    }

    /**
     * Layout depends on width and height, which the base Screen sets before init runs.
     */
    @Override
    protected void init() {
        rebuildLayout();
    }

    /**
     * super.resize may call init again, so layout can be built twice here; rebuildLayout only
     * overwrites fields, so running it twice is harmless.
     */
    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        rebuildLayout();
    }

    /**
     * Computes every rectangle in canvas units. Example at a 960x540 GUI size with GUI scale 2:
     * stable scale 0.964 gives a 996x560 canvas, a 960x520 safe area and drawScale = min(1.875,
     * 1.525) = 1.525. The scroll is then 781x520 at (107, 18).
     */
    private void rebuildLayout() {
        float stableScale = detailStableScale();
        this.detailCanvasWidth = Math.max(1, Math.round(this.width / stableScale));
        this.detailCanvasHeight = Math.max(1, Math.round(this.height / stableScale));

        int safeLeft = SIDE_SAFE_MARGIN;
        int safeTop = TOP_SAFE_MARGIN;
        int safeWidth = Math.max(1, this.detailCanvasWidth - SIDE_SAFE_MARGIN * 2);
        int safeHeight = Math.max(1, this.detailCanvasHeight - TOP_SAFE_MARGIN - BOTTOM_SAFE_MARGIN);

        // Fitting by the smaller of the two ratios keeps the scroll's aspect ratio, so only one
        // axis fills the safe area.
        float scaleX = safeWidth / (float) TEXTURE_WIDTH;
        float scaleY = safeHeight / (float) TEXTURE_HEIGHT;
        this.drawScale = Math.min(scaleX, scaleY);

        this.drawWidth = Math.round(TEXTURE_WIDTH * drawScale);
        this.drawHeight = Math.round(TEXTURE_HEIGHT * drawScale);
        // Horizontal centering is not clamped, but vertical centering is clamped at zero so the
        // scroll never moves above the top margin.
        this.drawX = safeLeft + (safeWidth - drawWidth) / 2;
        this.drawY = safeTop + Math.max(0, (safeHeight - drawHeight) / 2);

        // Button sizes follow the scroll but have minimums. In the 781x520 example: width max(74,
        // 74) = 74, height max(20, 18) = 20, gap 20, giving a 356-wide row at y = 18 + 520 - 20 -
        // 52 = 466.
        int buttonWidth = Math.max(74, Math.round(this.drawWidth * 0.095F));
        int buttonHeight = Math.max(20, Math.round(this.drawHeight * 0.035F));
        int buttonGap = Math.max(12, Math.round(this.drawWidth * 0.025F));
        int totalButtonWidth = buttonWidth * 4 + buttonGap * 3;
        int buttonY = this.drawY + this.drawHeight - buttonHeight - Math.max(40, Math.round(this.drawHeight * 0.10F));
        int submitX = this.drawX + (this.drawWidth - totalButtonWidth) / 2;
        int abandonX = submitX + buttonWidth + buttonGap;
        int trackX = abandonX + buttonWidth + buttonGap;
        int returnX = trackX + buttonWidth + buttonGap;
        this.submitButton = new Rect(submitX, buttonY, buttonWidth, buttonHeight);
        this.abandonButton = new Rect(abandonX, buttonY, buttonWidth, buttonHeight);
        this.trackButton = new Rect(trackX, buttonY, buttonWidth, buttonHeight);
        this.returnButton = new Rect(returnX, buttonY, buttonWidth, buttonHeight);

        // Description box in scroll fractions: 10% in from the left, 27% down, 80% wide and 24%
        // tall; in the example that is 125 units tall.
        int bodyX = Math.round(this.drawX + this.drawWidth * 0.10F);
        int bodyY = Math.round(this.drawY + this.drawHeight * 0.27F);
        int bodyW = Math.round(this.drawWidth * 0.80F);
        int bodyH = Math.round(this.drawHeight * 0.24F);
        this.bodyRect = new Rect(bodyX, bodyY, bodyW, bodyH);

        // Panel size comes from template units with floors. In the example, templateW(520) is
        // about 264 and templateH(182) is about 92, which is raised to 126.
        int panelWidth = Math.max(240, Math.round(templateW(520.0F)));
        int panelHeight = Math.max(126, Math.round(templateH(182.0F)));
        int panelX = this.drawX + (this.drawWidth - panelWidth) / 2;
        int panelY = this.drawY + (this.drawHeight - panelHeight) / 2;
        this.confirmPanel = new Rect(panelX, panelY, panelWidth, panelHeight);

        // Yes and No buttons are centered as a pair near the panel's bottom edge, with the gap
        // between them also taken from template units.
        int miniWidth = Math.max(94, Math.round(templateW(162.0F)));
        int miniHeight = Math.max(22, Math.round(templateH(40.0F)));
        int miniGap = Math.max(18, Math.round(templateW(26.0F)));
        int yesX = panelX + (panelWidth - (miniWidth * 2 + miniGap)) / 2;
        int noX = yesX + miniWidth + miniGap;
        int actionY = panelY + panelHeight - miniHeight - Math.round(templateH(28.0F));
        this.confirmYesButton = new Rect(yesX, actionY, miniWidth, miniHeight);
        this.confirmNoButton = new Rect(noX, actionY, miniWidth, miniHeight);
    }

    /**
     * Returns the factor from screen GUI units to canvas units. When the window is large enough,
     * this makes one canvas unit equal three window pixels whatever GUI scale is set.
     */
    private float detailStableScale() {
        double actualGuiScale = 1.0D;
        Minecraft minecraft = Minecraft.getInstance();
        // Guards against the window not existing yet; in that case the target scale is used as if
        // the GUI scale were 1.
        if (minecraft != null && minecraft.getWindow() != null) {
            actualGuiScale = Math.max(1.0D, minecraft.getWindow().getGuiScale());
        }
        // Example: GUI scale 2 gives 1.5, GUI scale 4 gives 0.75; the clamp keeps the result
        // between 0.35 and 3.
        float baseScale = Mth.clamp((float) (DETAIL_TARGET_GUI_SCALE / actualGuiScale), 0.35F, DETAIL_TARGET_GUI_SCALE);
        // These ratios make the scale smaller still when the screen cannot hold a 760x560 canvas
        // at baseScale.
        float widthFitScale = this.width / MIN_DETAIL_CANVAS_WIDTH;
        float heightFitScale = this.height / MIN_DETAIL_CANVAS_HEIGHT;
        return Mth.clamp(Math.min(baseScale, Math.min(widthFitScale, heightFitScale)), 0.35F, DETAIL_TARGET_GUI_SCALE);
    }

    /**
     * Runs each client tick: expires the tip, then checks whether the low-time warning is due.
     */
    @Override
    public void tick() {
        super.tick();
        // The tip lasts the 70 ticks set by showTip, then reverts to the default.
        if (this.tipTicks > 0) {
            this.tipTicks--;
            if (this.tipTicks == 0) {
                this.tipOverride = Component.empty();
            }
        }

        // The warning only applies to a running task that has a positive deadline; a deadline of 0
        // or less means no time limit.
        TaskSlotRuntime runtime = this.currentRuntime();
        if (runtime.state() == TaskSlotState.IN_PROGRESS && runtime.definition() != null && runtime.deadlineGameTime() > 0L) {
            long remainingTicks = Math.max(0L, runtime.deadlineGameTime() - this.currentGameTime());
            // Total duration is looked up by tier from synced config, with a floor of 1. Example:
            // 24000 total ticks warns once 8000 or fewer remain.
            long totalTicks = Math.max(1L, ClientSyncedConfig.timing().taskDurationTicks(runtime.definition().tier()));
            // The warned flag is stored on the slot runtime rather than the screen, and is set
            // before the message is sent, so the warning fires once per runtime flag.
            if (!runtime.lowTimeWarned() && remainingTicks <= totalTicks / 3L) {
                runtime.setLowTimeWarned(true);
                if (this.minecraft != null && this.minecraft.player != null) {
                    this.minecraft.player.displayClientMessage(Component.translatable("screen.tidalcommission.task_expiring"), true);
                }
            }
        }
    }

    /**
     * Only left clicks reach the buttons; other buttons go straight to the base Screen.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Mouse coordinates come in GUI units, while the rectangles are in canvas units, so they
        // are divided by the same scale render applies.
        double localMouseX = mouseX / detailStableScale();
        double localMouseY = mouseY / detailStableScale();

        // While confirming, Yes runs the chosen action and No just closes the panel. Both perform*
        // methods reset confirmMode themselves.
        if (this.confirmMode != ConfirmMode.NONE) {
            if (this.confirmYesButton.contains(localMouseX, localMouseY)) {
                this.playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.95F, 0.95F);
                if (this.confirmMode == ConfirmMode.SUBMIT) {
                    this.performSubmit();
                } else if (this.confirmMode == ConfirmMode.ABANDON) {
                    this.performAbandon();
                }
                return true;
            }
            if (this.confirmNoButton.contains(localMouseX, localMouseY)) {
                this.playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.75F, 0.85F);
                this.confirmMode = ConfirmMode.NONE;
                return true;
            }
            // Clicks outside the panel are still consumed, so the main buttons under it cannot
            // fire.
            return true;
        }

        if (this.submitButton.contains(localMouseX, localMouseY)) {
            this.playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.9F, 1.0F);
            this.confirmMode = ConfirmMode.SUBMIT;
            return true;
        }
        if (this.abandonButton.contains(localMouseX, localMouseY)) {
            this.playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.8F, 0.85F);
            this.confirmMode = ConfirmMode.ABANDON;
            return true;
        }
        if (this.trackButton.contains(localMouseX, localMouseY)) {
            this.playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.8F, 1.05F);
            // Each tracker outcome maps to its own message, shown briefly as the tip.
            Component feedback = switch (ClientHooks.toggleTrackedTask(this.slotIndex)) {
                case TRACKED -> Component.translatable("screen.tidalcommission.tracker_added");
                case UNTRACKED -> Component.translatable("screen.tidalcommission.tracker_removed");
                case FULL -> Component.translatable("screen.tidalcommission.tracker_full");
                case UNAVAILABLE -> Component.translatable("screen.tidalcommission.tracker_unavailable");
            };
            this.showTip(feedback);
            return true;
        }
        if (this.returnButton.contains(localMouseX, localMouseY)) {
            this.playUiSound(SoundEvents.BOOK_PAGE_TURN, 0.75F, 0.95F);
            this.returnToBoard(Component.empty());
            return true;
        }
        // Clicks on empty space fall through to the base Screen's widget handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Scrolls the description only when the pointer is over the body box and a task exists;
     * otherwise the base Screen handles the scroll.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        TaskSlotRuntime runtime = this.currentRuntime();
        TaskDefinition definition = runtime.definition();
        double localMouseX = mouseX / detailStableScale();
        double localMouseY = mouseY / detailStableScale();
        if (definition != null && this.bodyRect != null && this.bodyRect.contains(localMouseX, localMouseY)) {
            // The max scroll is the estimated content height minus the box height; content that
            // fits gives zero, and scroll is pinned at the top.
            int maxScroll = Math.max(0, this.bodyContentHeight(definition) - this.bodyRect.height);
            if (maxScroll <= 0) {
                this.bodyScroll = 0;
                return true;
            }
            // Each wheel notch moves 14 canvas units; positive scrollY (wheel up) lowers the
            // offset toward the top of the text.
            this.bodyScroll = Mth.clamp(this.bodyScroll - (int) Math.round(scrollY * 14.0D), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The inventory key or the board key closes every screen at once instead of going back to the
     * board.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The minecraft null check guards the options lookup.
        if (this.minecraft != null && (this.minecraft.options.keyInventory.matches(keyCode, scanCode)
                || ClientHooks.matchesOpenBoardKey(keyCode, scanCode))) {
            this.minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Escape goes through here: the first press only dismisses an open confirmation, the second
     * returns to the board screen.
     */
    @Override
    public void onClose() {
        if (this.confirmMode != ConfirmMode.NONE) {
            this.confirmMode = ConfirmMode.NONE;
            return;
        }
        this.returnToBoard(Component.empty());
    }

    /**
     * Draws in this order: dim overlay, then everything in canvas space (scroll texture, tip, task
     * content, buttons) with the confirmation panel last so it sits on top.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        // Translucent dark fill over the whole screen, drawn in GUI units before the canvas scale
        // is pushed.
        guiGraphics.fill(0, 0, this.width, this.height, 0x88000000);

        float stableScale = detailStableScale();
        // Mouse position is floored into canvas units for hover checks, matching the conversion
        // used on click.
        int localMouseX = Mth.floor(mouseX / stableScale);
        int localMouseY = Mth.floor(mouseY / stableScale);
        guiGraphics.pose().pushPose();
        // Everything after this push is in canvas units until the final popPose.
        guiGraphics.pose().scale(stableScale, stableScale, 1.0F);

        guiGraphics.pose().pushPose();
        // The scroll is drawn at its native pixel size under a second transform, so only this blit
        // uses drawScale; other elements use canvas coordinates that already include it.
        guiGraphics.pose().translate(this.drawX, this.drawY, 0.0F);
        guiGraphics.pose().scale(this.drawScale, this.drawScale, 1.0F);
        guiGraphics.blit(SCROLL_TEXTURE, 0, 0, 0, 0, TEXTURE_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        guiGraphics.pose().popPose();

        // Both branches wrap the text in the same prefix, so the default and a temporary tip look
        // alike.
        Component tip = this.tipOverride.getString().isEmpty()
                ? Component.translatable("screen.tidalcommission.tip_prefix", Component.translatable("screen.tidalcommission.detail_tip_default"))
                : Component.translatable("screen.tidalcommission.tip_prefix", this.tipOverride);
        // The tip sits TIP_GAP above the scroll but never closer than 12 units to the top of the
        // canvas.
        int tipY = Math.max(12, this.drawY - TIP_GAP);
        // The tip may shrink to 0.76 of the hint scale to fit the scroll width less 24 units.
        this.drawCenteredScaledString(guiGraphics, tip, this.detailCanvasWidth / 2, tipY, 0xFFF0E2A4, fitScale(tip, this.drawWidth - 24, detailHintScale(), 0.76F));

        TaskSlotRuntime runtime = this.currentRuntime();
        TaskDefinition definition = runtime.definition();
        // An empty slot still draws the scroll, tip and buttons, but no task content.
        if (definition != null) {
            this.drawHearts(guiGraphics, definition.stars());
            this.drawHeaderColumns(guiGraphics, definition, runtime);
            this.drawBody(guiGraphics, definition);
            this.drawInfoRows(guiGraphics, definition, runtime);
        }

        // Button textures depend on the action: accept for submit, danger for abandon, neutral for
        // track and return.
        this.drawMainButton(guiGraphics, this.submitButton, localMouseX, localMouseY, Component.translatable("screen.tidalcommission.submit"), BUTTON_ACCEPT_TEXTURE, BUTTON_ACCEPT_HOVER_TEXTURE);
        this.drawMainButton(guiGraphics, this.abandonButton, localMouseX, localMouseY, Component.translatable("screen.tidalcommission.abandon"), BUTTON_DANGER_TEXTURE, BUTTON_DANGER_HOVER_TEXTURE);
        this.drawMainButton(guiGraphics, this.trackButton, localMouseX, localMouseY,
                Component.translatable(ClientHooks.isTaskTracked(this.slotIndex)
                        ? "screen.tidalcommission.tracker_remove"
                        : "screen.tidalcommission.tracker_add"),
                BUTTON_NEUTRAL_TEXTURE, BUTTON_NEUTRAL_HOVER_TEXTURE);
        this.drawMainButton(guiGraphics, this.returnButton, localMouseX, localMouseY, Component.translatable("screen.tidalcommission.return_game"), BUTTON_NEUTRAL_TEXTURE, BUTTON_NEUTRAL_HOVER_TEXTURE);

        // The panel is drawn after the buttons so it covers them, matching the click handling that
        // blocks them.
        if (this.confirmMode != ConfirmMode.NONE) {
            this.drawConfirmPanel(guiGraphics, localMouseX, localMouseY);
        }
        guiGraphics.pose().popPose();
    }

    /**
     * Draws three hearts centered near the top of the scroll. Example: stars = 2 draws hearts 0
     * and 1 opaque and heart 2 at 30% alpha. Stars of 0 or less still show one opaque heart.
     */
    private void drawHearts(GuiGraphics guiGraphics, int stars) {
        int size = Math.max(34, Math.round(this.drawWidth * 0.048F));
        int gap = Math.max(12, Math.round(this.drawWidth * 0.020F));
        int totalWidth = size * 3 + gap * 2;
        int startX = this.drawX + this.drawWidth / 2 - totalWidth / 2;
        int y = Math.round(this.drawY + this.drawHeight * 0.105F);
        for (int i = 0; i < 3; i++) {
            Rect rect = new Rect(startX + i * (size + gap), y, size, size);
            float alpha = i < Math.max(1, stars) ? 1.0F : 0.30F;
            drawHeart(guiGraphics, rect, alpha);
        }
    }

    /**
     * Draws the source label and the status label side by side on one line at 18% of scroll
     * height.
     */
    private void drawHeaderColumns(GuiGraphics guiGraphics, TaskDefinition definition, TaskSlotRuntime runtime) {
        Component status = switch (runtime.state()) {
            case IN_PROGRESS -> Component.translatable("screen.tidalcommission.status_in_progress");
            case REWARD_PENDING -> Component.translatable("screen.tidalcommission.reward_choice_ready");
            case FACE_UP -> Component.translatable("screen.tidalcommission.accepted_badge");
            case COOLDOWN -> Component.translatable("screen.tidalcommission.cooldown_label");
            case PENALTY -> Component.translatable("screen.tidalcommission.penalty_label");
            // States not listed here show an empty status text.
            default -> Component.empty();
        };

        float textScale = detailTextScale();
        int y = Math.round(this.drawY + this.drawHeight * 0.180F);
        int sourceX = this.drawX + Math.round(this.drawWidth * 0.280F);
        int statusX = this.drawX + Math.round(this.drawWidth * 0.580F);

        // Each column's text is shrunk to fit its share of the width (26% for source, 24% for
        // status), down to 0.76 of the text scale.
        Component sourceInline = Component.translatable("screen.tidalcommission.detail_source_inline", TaskUiHelper.sourceDisplay(definition.source()));
        Component statusInline = Component.translatable("screen.tidalcommission.detail_status_inline", status);

        this.drawScaledString(guiGraphics, sourceInline, sourceX, y, 0xFF2D1E13, fitScale(sourceInline, Math.round(this.drawWidth * 0.26F), textScale, 0.76F));
        this.drawScaledString(guiGraphics, statusInline, statusX, y, 0xFF2D1E13, fitScale(statusInline, Math.round(this.drawWidth * 0.24F), textScale, 0.76F));
    }

    /**
     * Draws the description label followed by the wrapped paragraphs. Text is wrapped at wrapWidth
     * divided by the scale, because the font measures in unscaled units.
     */
    private void drawBody(GuiGraphics guiGraphics, TaskDefinition definition) {
        float textScale = detailTextScale();
        int x = this.bodyRect.x + Math.max(8, Math.round(this.drawWidth * 0.010F));
        // The scroll offset moves the whole body upward. Lines scrolled above the box are skipped
        // and not counted, so the line cap in the loop applies to the lines still in view.
        int y = this.bodyRect.y + Math.max(4, Math.round(this.drawHeight * 0.006F)) - this.bodyScroll;
        int labelColor = 0xFF5A4232;
        int textColor = 0xFF2E2218;
        // Wrapping width leaves a margin of at least 16 units inside the body box;
        // bodyContentHeight uses the same formula so the scroll range matches.
        int wrapWidth = this.bodyRect.width - Math.max(16, Math.round(this.drawWidth * 0.020F));
        Component descriptionLabel = Component.translatable("screen.tidalcommission.detail_description_label");
        // The label scrolls with the text and is skipped once it has moved above the box.
        if (y >= this.bodyRect.y) {
            this.drawScaledString(guiGraphics, descriptionLabel, x, y, labelColor, fitScale(descriptionLabel, wrapWidth, textScale, 0.76F));
        }
        y += this.scaledLineStep(textScale) + 4;

        int drawn = 0;
        // In the example: scale 1.45 gives a step of 15 and a box of 125, so max(3, (125 - 15 -
        // 12) / 17) = 5 lines drawn.
        int maxLines = Math.max(3, (this.bodyRect.height - this.scaledLineStep(textScale) - 12) / Math.max(1, this.scaledLineStep(textScale) + 2));
        for (String paragraph : paragraphs(definition.fullDescription())) {
            for (FormattedCharSequence line : this.font.split(Component.literal(paragraph), Math.max(1, Math.round(wrapWidth / textScale)))) {
                if (drawn >= maxLines) {
                    return;
                }
                // Lines above the box still advance y, so scrolling moves the text smoothly, one
                // step per line.
                if (y >= this.bodyRect.y) {
                    this.drawScaledSequence(guiGraphics, line, x, y, textColor, textScale);
                    drawn++;
                }
                y += this.scaledLineStep(textScale) + 2;
            }
            if (drawn >= maxLines) {
                return;
            }
            // Half a line of space between paragraphs, so an empty paragraph from a blank line
            // adds one line plus half a line.
            y += this.scaledLineStep(textScale) / 2;
        }
    }

    /**
     * Lays out the objective and accept-cost column on the left and the reward and extra-reward
     * column on the right, at 57% and 69% of scroll height. The remaining time is centered just
     * above the button row.
     */
    private void drawInfoRows(GuiGraphics guiGraphics, TaskDefinition definition, TaskSlotRuntime runtime) {
        float textScale = detailTextScale();
        int labelColor = 0xFF5A4232;
        int textColor = 0xFF2E2218;
        int columnWidth = Math.round(this.drawWidth * 0.280F);
        int leftX = Math.round(this.drawX + this.drawWidth * 0.090F);
        int rightX = this.drawX + this.drawWidth - Math.round(this.drawWidth * 0.090F) - columnWidth;
        int row1Y = Math.round(this.drawY + this.drawHeight * 0.570F);
        int row2Y = Math.round(this.drawY + this.drawHeight * 0.690F);

        // Positioned relative to the abandon button so it follows the button row whenever the
        // layout changes.
        int remainingY = this.abandonButton.y - this.scaledLineStep(textScale) - Math.max(10, Math.round(this.drawHeight * 0.016F));

        Component requirementLabel = Component.translatable("screen.tidalcommission.detail_requirement_label");
        this.drawScaledString(guiGraphics, requirementLabel, leftX, row1Y, labelColor, fitScale(requirementLabel, columnWidth, textScale, 0.76F));
        int objectiveY = row1Y + this.scaledLineStep(textScale) + 4;
        List<Component> objectiveLines = TaskUiHelper.objectiveLines(definition, runtime, this.minecraft == null ? null : this.minecraft.player);
        // With several objectives the text is capped at scale 1.0, and each objective is cut to a
        // single wrapped line.
        float objectiveScale = objectiveLines.size() > 1 ? Math.min(1.0F, textScale) : textScale;
        // Example: five objectives draw the first three, then an "objective_more" line with a
        // count of 2.
        int objectiveLimit = objectiveLines.size() > 1 ? 3 : 2;
        for (int i = 0; i < objectiveLines.size() && i < objectiveLimit; i++) {
            objectiveY = this.drawWrappedLines(guiGraphics, objectiveLines.get(i), leftX, objectiveY, columnWidth, textColor, 1, objectiveScale) + 1;
        }
        if (objectiveLines.size() > objectiveLimit) {
            this.drawScaledString(guiGraphics, Component.translatable("screen.tidalcommission.objective_more", objectiveLines.size() - objectiveLimit), leftX, objectiveY, labelColor, objectiveScale);
        }

        Component rewardLabel = Component.translatable("screen.tidalcommission.detail_reward_label");
        this.drawScaledString(guiGraphics, rewardLabel, rightX, row1Y, labelColor, fitScale(rewardLabel, columnWidth, textScale, 0.76F));
        List<Component> rewardLines = this.primaryRewardLines(definition);
        int rewardY = row1Y + this.scaledLineStep(textScale) + 4;
        for (Component rewardLine : rewardLines) {
            rewardY = this.drawWrappedLines(guiGraphics, rewardLine, rightX, rewardY, columnWidth, textColor, 2, textScale) + 2;
        }

        Component extraRewardLabel = Component.translatable("screen.tidalcommission.detail_extra_reward_label");
        this.drawScaledString(guiGraphics, extraRewardLabel, rightX, row2Y, labelColor, fitScale(extraRewardLabel, columnWidth, textScale, 0.76F));
        int extraRewardY = row2Y + this.scaledLineStep(textScale) + 4;
        for (Component rewardLine : this.extraRewardLines(definition)) {
            extraRewardY = this.drawWrappedLines(guiGraphics, rewardLine, rightX, extraRewardY, columnWidth, textColor, 2, textScale) + 2;
        }

        Component costLabel = Component.translatable("screen.tidalcommission.detail_accept_cost_label");
        this.drawScaledString(guiGraphics, costLabel, leftX, row2Y, labelColor, fitScale(costLabel, columnWidth, textScale, 0.76F));
        this.drawWrappedLines(guiGraphics,
                TaskUiHelper.acceptCostDisplay(definition.primaryAcceptCost(), definition.extraAcceptCost()),
                leftX, row2Y + this.scaledLineStep(textScale) + 4, columnWidth, textColor, 2, textScale);

        // A deadline of 0 or less shows the unlimited text; otherwise the remaining ticks are
        // clamped at zero so an overdue task never shows a negative time.
        Component remaining = runtime.deadlineGameTime() <= 0L
                ? Component.translatable("screen.tidalcommission.remaining_unlimited")
                : Component.translatable("screen.tidalcommission.remaining_label",
                TaskUiHelper.formatRemainingTicks(Math.max(0L, runtime.deadlineGameTime() - this.currentGameTime())));
        this.drawCenteredScaledString(guiGraphics, remaining, this.detailCanvasWidth / 2, remainingY, 0xFF2C2118,
                fitScale(remaining, this.drawWidth - 36, textScale, 0.76F));
    }

    /**
     * Draws the panel background, a title and hint chosen by confirmMode, and the Yes and No
     * buttons. The parchment texture is stretched from its 256x96 source into the panel rectangle.
     */
    private void drawConfirmPanel(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        this.drawUiTexture(guiGraphics, PANEL_TEXTURE, this.confirmPanel, 256, 96, 1.0F);

        Component title = this.confirmMode == ConfirmMode.SUBMIT
                ? Component.translatable("screen.tidalcommission.submit_confirm_title")
                : Component.translatable("screen.tidalcommission.abandon_confirm_title");
        Component hint = this.confirmMode == ConfirmMode.SUBMIT
                ? Component.translatable("screen.tidalcommission.submit_confirm_hint")
                : Component.translatable("screen.tidalcommission.abandon_confirm_hint");
        int titleY = this.confirmPanel.y + Math.max(14, Math.round(this.templateH(18.0F)));
        this.drawCenteredScaledString(guiGraphics, title, this.confirmPanel.centerX(), titleY, 0xFF3F2411,
                fitScale(title, this.confirmPanel.width - 24, detailTextScale(), 0.76F));
        // The hint offset uses the unscaled font line height plus 10, so it does not move with the
        // title's scale.
        int hintY = titleY + this.font.lineHeight + 10;
        this.drawCenteredScaledString(guiGraphics, hint, this.confirmPanel.centerX(), hintY, 0xFF4C2F1C,
                fitScale(hint, this.confirmPanel.width - 24, detailTextScale(), 0.72F));

        this.drawMiniButton(guiGraphics, this.confirmYesButton, mouseX, mouseY, Component.translatable("screen.tidalcommission.yes"), BUTTON_CONFIRM_TEXTURE, BUTTON_CONFIRM_HOVER_TEXTURE);
        this.drawMiniButton(guiGraphics, this.confirmNoButton, mouseX, mouseY, Component.translatable("screen.tidalcommission.no"), BUTTON_WAIT_TEXTURE, BUTTON_WAIT_HOVER_TEXTURE);
    }

    /**
     * Picks the hover texture when the canvas-space mouse is inside, then fits the label within
     * the width less 12 units and centers it vertically, nudged up by 1.
     */
    private void drawMainButton(GuiGraphics guiGraphics, Rect rect, int mouseX, int mouseY, Component text, ResourceLocation texture, ResourceLocation hoverTexture) {
        boolean hovered = rect.contains(mouseX, mouseY);
        this.drawUiTexture(guiGraphics, hovered ? hoverTexture : texture, rect, 256, 64, 1.0F);
        float textScale = fitScale(text, rect.width - 12, detailButtonScale(rect), 0.72F);
        // Centering uses the scaled glyph height; the max keeps text from starting above the
        // button when the label is taller than the button.
        int textY = rect.y + Math.max(0, Math.round((rect.height - this.font.lineHeight * textScale) / 2.0F)) - 1;
        this.drawCenteredScaledString(guiGraphics, text, rect.centerX(), textY, 0xFFF5F1E8, textScale);
    }

    private void drawMiniButton(GuiGraphics guiGraphics, Rect rect, int mouseX, int mouseY, Component text, ResourceLocation texture, ResourceLocation hoverTexture) {
        boolean hovered = rect.contains(mouseX, mouseY);
        this.drawUiTexture(guiGraphics, hovered ? hoverTexture : texture, rect, 256, 64, 1.0F);
        float textScale = fitScale(text, rect.width - 10, detailButtonScale(rect), 0.72F);
        int textY = rect.y + Math.max(0, Math.round((rect.height - this.font.lineHeight * textScale) / 2.0F)) - 1;
        this.drawCenteredScaledString(guiGraphics, text, rect.centerX(), textY, 0xFFF7F0E6, textScale);
    }

    /**
     * Centers the text by its scaled width, then draws it unscaled under a scale transform so
     * glyphs keep their proportions; shadow is off.
     */
    private void drawCenteredScaledString(GuiGraphics guiGraphics, Component text, int centerX, int y, int color, float scale) {
        int scaledWidth = Math.round(this.font.width(text) * scale);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(centerX - scaledWidth / 2.0F, y, 0.0F);
        guiGraphics.pose().scale(scale, scale, 1.0F);
        guiGraphics.drawString(this.font, text, 0, 0, color, false);
        guiGraphics.pose().popPose();
    }

    private void drawScaledString(GuiGraphics guiGraphics, Component text, int x, int y, int color, float scale) {
        drawScaledSequence(guiGraphics, text.getVisualOrderText(), x, y, color, scale);
    }

    private void drawScaledSequence(GuiGraphics guiGraphics, FormattedCharSequence text, int x, int y, int color, float scale) {
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(x, y, 0.0F);
        guiGraphics.pose().scale(scale, scale, 1.0F);
        guiGraphics.drawString(this.font, text, 0, 0, color, false);
        guiGraphics.pose().popPose();
    }

    /**
     * Vertical advance for one line at a given scale: the scaled font height rounded, plus 2. At
     * 1.45 with the 9-unit font this is 15.
     */
    private int scaledLineStep(float scale) {
        return Math.round(this.font.lineHeight * scale) + 2;
    }

    /**
     * Text scale shrinks below 1.45 once the scroll is narrower than about 522 or shorter than
     * about 319 canvas units, and never goes below 0.78.
     */
    private float detailTextScale() {
        return Mth.clamp(Math.min(DETAIL_TEXT_SCALE, Math.min(this.drawWidth / 360.0F, this.drawHeight / 220.0F)), 0.78F, DETAIL_TEXT_SCALE);
    }

    private float detailHintScale() {
        return Mth.clamp(Math.min(DETAIL_HINT_SCALE, Math.min(this.drawWidth / 420.0F, this.drawHeight / 240.0F)), 0.78F, DETAIL_HINT_SCALE);
    }

    /**
     * Example: a 74x20 button gives min(0.949, 1.25) = 0.949.
     */
    private float detailButtonScale(Rect rect) {
        return Mth.clamp(Math.min(DETAIL_TEXT_SCALE, Math.min(rect.width / 78.0F, rect.height / 16.0F)), 0.74F, DETAIL_TEXT_SCALE);
    }

    /**
     * Returns the largest scale up to preferredScale at which text fits availableWidth. Example:
     * width 200 in 150 at preferred 1.45 gives 0.75, which the floor raises to 0.76.
     */
    private float fitScale(Component text, int availableWidth, float preferredScale, float minScale) {
        int textWidth = this.font.width(text);
        // Empty text or a non-positive width cannot be measured, so the preferred scale is
        // returned unchanged.
        if (textWidth <= 0 || availableWidth <= 0) {
            return preferredScale;
        }
        float fitted = Math.min(preferredScale, availableWidth / (float) textWidth);
        return Mth.clamp(fitted, minScale, preferredScale);
    }

    private int buttonColor(ResourceLocation texture, boolean hovered) {
        String path = texture.getPath();
        if (path.contains("accept") || path.contains("confirm")) {
            return hovered ? 0xFF6FA344 : 0xFF5E8E38;
        }
        if (path.contains("danger")) {
            return hovered ? 0xFFA87155 : 0xFF8E5D43;
        }
        if (path.contains("wait")) {
            return hovered ? 0xFFD0C3B4 : 0xFFB9AA9A;
        }
        return hovered ? 0xFF8A8E98 : 0xFF737780;
    }

    /**
     * Stretches the whole source texture into rect by scaling the pose, then blits it at its
     * native size with the given alpha.
     */
    private void drawUiTexture(GuiGraphics guiGraphics, ResourceLocation texture, Rect rect, int textureWidth, int textureHeight, float alpha) {
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(rect.x, rect.y, 0.0F);
        guiGraphics.pose().scale(rect.width / (float) textureWidth, rect.height / (float) textureHeight, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        guiGraphics.blit(texture, 0, 0, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
        // Shader color and blend are restored so the alpha does not leak into later draws.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        guiGraphics.pose().popPose();
    }

    private void drawRoundedRect(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int radius, int color) {
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        int r = Math.max(0, Math.min(radius, Math.min((x2 - x1) / 2, (y2 - y1) / 2)));
        guiGraphics.fill(x1 + r, y1, x2 - r, y2, color);
        guiGraphics.fill(x1, y1 + r, x1 + r, y2 - r, color);
        guiGraphics.fill(x2 - r, y1 + r, x2, y2 - r, color);
        if (r > 0) {
            guiGraphics.fill(x1 + 1, y1 + 1, x1 + r, y1 + r, color);
            guiGraphics.fill(x2 - r, y1 + 1, x2 - 1, y1 + r, color);
            guiGraphics.fill(x1 + 1, y2 - r, x1 + r, y2 - 1, color);
            guiGraphics.fill(x2 - r, y2 - r, x2 - 1, y2 - 1, color);
        }
    }

    /**
     * Draws the 9x9 heart texture scaled to fill rect. The translate, scale and translate sequence
     * scales around the rect's center.
     */
    private void drawHeart(GuiGraphics guiGraphics, Rect rect, float alpha) {
        float baseSize = 9.0F;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(rect.centerX(), rect.y + rect.height / 2.0F, 0.0F);
        guiGraphics.pose().scale(rect.width / baseSize, rect.height / baseSize, 1.0F);
        guiGraphics.pose().translate(-baseSize / 2.0F, -baseSize / 2.0F, 0.0F);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        guiGraphics.blit(HEART_TEXTURE, 0, 0, 0.0F, 0.0F, 9, 9, 9, 9);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        guiGraphics.pose().popPose();
    }

    /**
     * Estimates the description height for scroll limits: one line for the label, at least one per
     * paragraph, each at step plus 2, plus 32 units of padding. Example: a label and 7 wrapped
     * lines at step 15 give 8 × 17 + 32 = 168.
     */
    private int bodyContentHeight(TaskDefinition definition) {
        int wrapWidth = this.bodyRect.width - Math.max(16, Math.round(this.drawWidth * 0.020F));
        float textScale = detailTextScale();
        int lines = 1;
        for (String paragraph : paragraphs(definition.fullDescription())) {
            lines += Math.max(1, this.font.split(Component.literal(paragraph), Math.max(1, Math.round(wrapWidth / textScale))).size());
        }
        return lines * (this.scaledLineStep(textScale) + 2) + 32;
    }

    /**
     * Splits text into paragraphs after turning CRLF and lone CR into LF. The -1 limit keeps
     * trailing empty strings, so blank lines still take space. Null or blank text yields one empty
     * paragraph, so callers always get at least one entry.
     */
    private static List<String> paragraphs(String text) {
        if (text == null || text.isBlank()) {
            return List.of("");
        }
        return List.of(text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1));
    }

    /**
     * Draws at most maxLines wrapped lines of text at a scale and returns the y below the last
     * drawn line, so callers can stack blocks one after another.
     */
    private int drawWrappedLines(GuiGraphics guiGraphics, Component text, int x, int y, int width, int color, int maxLines, float scale) {
        int drawn = 0;
        for (FormattedCharSequence line : this.font.split(text, Math.max(1, Math.round(width / scale)))) {
            if (drawn >= maxLines) {
                break;
            }
            this.drawScaledSequence(guiGraphics, line, x, y, color, scale);
            y += this.scaledLineStep(scale) + 2;
            drawn++;
        }
        return y;
    }

    /**
     * Gray sources hide the reward. A definition with reward options shows a summary of how many
     * of the options are chosen instead of a single reward. Otherwise the primary reward is shown,
     * or "none" when there is none.
     */
    private List<Component> primaryRewardLines(TaskDefinition definition) {
        if (definition.source().isGray()) {
            return List.of(Component.translatable("screen.tidalcommission.unknown_reward"));
        }
        List<Component> lines = new ArrayList<>();
        if (!definition.rewardOptions().isEmpty()) {
            return List.of(Component.translatable("screen.tidalcommission.reward_choice_summary",
                    definition.rewardChoiceCount(), definition.rewardOptions().size()));
        }
        TaskReward primary = definition.primaryReward();
        if (primary != null) {
            lines.add(TaskUiHelper.rewardDisplay(primary));
        }
        if (lines.isEmpty()) {
            lines.add(Component.translatable("screen.tidalcommission.none"));
        }
        return lines;
    }

    /**
     * Lists reward options when present, otherwise extra rewards, otherwise "none". Gray sources
     * hide them the same way primaryRewardLines does.
     */
    private List<Component> extraRewardLines(TaskDefinition definition) {
        if (definition.source().isGray()) {
            return List.of(Component.translatable("screen.tidalcommission.unknown_reward"));
        }
        List<Component> lines = new ArrayList<>();
        if (!definition.rewardOptions().isEmpty()) {
            for (TaskRewardOption option : definition.rewardOptions()) {
                // A blank option name falls back to a 1-based number taken from the list size, so
                // the second option becomes option 2.
                Component name = option.display().isBlank()
                        ? Component.translatable("screen.tidalcommission.reward_choice_option", lines.size() + 1)
                        : Component.literal(option.display());
                lines.add(name);
            }
            return lines;
        }
        if (definition.extraRewards() != null) {
            for (TaskReward reward : definition.extraRewards()) {
                lines.add(TaskUiHelper.rewardDisplay(reward));
            }
        }
        if (lines.isEmpty()) {
            lines.add(Component.translatable("screen.tidalcommission.none"));
        }
        return lines;
    }

    /**
     * Closes the confirmation first, then refuses while a submit is already pending. Sends the
     * slot, task id and opened tier (at least 1) to the server.
     */
    private void performSubmit() {
        this.confirmMode = ConfirmMode.NONE;
        if (this.submitPending) {
            this.showTip(Component.translatable("screen.tidalcommission.accept_pending"));
            return;
        }
        TaskSlotRuntime runtime = this.currentRuntime();
        TaskDefinition definition = runtime.definition();
        // If the slot emptied while the panel was open, the screen goes back to the board with a
        // no-task message instead of sending.
        if (definition == null) {
            this.returnToBoard(Component.translatable("screen.tidalcommission.no_task"));
            return;
        }
        this.playUiSound(SoundEvents.UI_BUTTON_CLICK, 1.0F, 1.15F);
        this.submitPending = true;
        this.showTip(Component.translatable("screen.tidalcommission.accept_pending"));
        // The screen stays open after sending; a rejection comes back through onSubmitRejected.
        ClientHooks.submitTaskToServer(this.slotIndex, definition.id(), Math.max(1, runtime.openedTier()));
    }

    /**
     * Called from outside when the server refuses a submit: clears the pending flag so the player
     * can retry, and shows the reason as a tip.
     */
    public void onSubmitRejected(Component message) {
        this.submitPending = false;
        this.showTip(message);
    }

    /**
     * True only while the slot has a task that is in progress; lets outside code decide whether
     * this view may stay open after the slot changes.
     */
    public boolean canStayOpen() {
        TaskSlotRuntime runtime = this.currentRuntime();
        return runtime.definition() != null && runtime.state() == TaskSlotState.IN_PROGRESS;
    }

    /**
     * Only closes the panel and sends the abandon request; local state is left for the server's
     * update to change.
     */
    private void performAbandon() {
        this.confirmMode = ConfirmMode.NONE;
        this.playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.85F, 0.7F);
        ClientHooks.requestAbandonTask(this.slotIndex);
    }

    /**
     * 70 ticks is 3.5 seconds at the normal 20 ticks per second.
     */
    private void showTip(Component tip) {
        this.tipOverride = tip;
        this.tipTicks = 70;
    }

    /**
     * The client null check skips sound when no client instance is attached.
     */
    private void playUiSound(SoundEvent sound, float volume, float pitch) {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, volume, pitch));
        }
    }

    /**
     * Unwraps registry holder sound references so both kinds of sound constants can be passed to
     * the same helper.
     */
    private void playUiSound(Holder.Reference<SoundEvent> sound, float volume, float pitch) {
        this.playUiSound(sound.value(), volume, pitch);
    }

    /**
     * Opens a new board screen on the same board, passing feedback for it to display (empty for a
     * plain return).
     */
    private void returnToBoard(Component feedback) {
        if (this.minecraft != null) {
            this.minecraft.setScreen(new TidalCommissionScreen(this.board, feedback));
        }
    }

    /**
     * Reads the slot fresh each call so rendering and ticks reflect board updates made while this
     * view is open.
     */
    private TaskSlotRuntime currentRuntime() {
        return this.board.slot(this.slotIndex);
    }

    /**
     * Returns 0 when no level is loaded.
     */
    private long currentGameTime() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }

    private float templateX(float x) {
        return x / TEMPLATE_WIDTH * TEXTURE_WIDTH * this.drawScale;
    }

    private float templateY(float y) {
        return y / TEMPLATE_HEIGHT * TEXTURE_HEIGHT * this.drawScale;
    }

    /**
     * Converts a template width into canvas units: divide by 1536, multiply by 512 and drawScale.
     * Example: 520 at drawScale 1.525 gives about 264.
     */
    private float templateW(float w) {
        return w / TEMPLATE_WIDTH * TEXTURE_WIDTH * this.drawScale;
    }

    private float templateH(float h) {
        return h / TEMPLATE_HEIGHT * TEXTURE_HEIGHT * this.drawScale;
    }

    /**
     * NONE hides the confirmation panel; SUBMIT and ABANDON choose which action the Yes button
     * runs and which title and hint are shown.
     */
    private enum ConfirmMode {
        NONE,
        SUBMIT,
        ABANDON
    }

    /**
     * Immutable rectangle in canvas units used for both drawing and hit-testing.
     */
    private record Rect(int x, int y, int width, int height) {
        int right() { return this.x + this.width; }
        int bottom() { return this.y + this.height; }
        int centerX() { return this.x + this.width / 2; }
        /**
         * Half-open bounds: the left and top edges are inside, the right and bottom edges are not,
         * so neighboring rects never both claim one point.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX < this.right() && mouseY >= this.y && mouseY < this.bottom();
        }
    }
}
