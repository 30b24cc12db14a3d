/*
 * Draws a five-card commission board over the game view and turns left clicks on it into requests
 * sent through ClientHooks, or into child screens. Everything is laid out on a virtual canvas:
 * updateBoardViewport picks one scale from the window's GUI scale and size, render draws under
 * that scale, and clicks are divided by it to reach canvas coordinates. Each render builds a fresh
 * CardLayout whose card and heart rects come from calculateLayout, while button rects are filled
 * in as each card is drawn, so mouseClicked acts on what the last frame showed. Incoming board
 * states pass through applyServerBoardState, which either copies them in or starts a per-slot card
 * flip that tick advances, applying the new slot state at the halfway point and then persisting
 * the board. The flip arrays, all indexed by slot, share that state and are set and cleared
 * together.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.client.ClientSyncedConfig;
import com.gartafen.tidalcommission.config.OpenCostConfig;
import com.gartafen.tidalcommission.config.SourceConfig;
import com.gartafen.tidalcommission.registry.ModItems;
import com.gartafen.tidalcommission.task.model.TaskCost;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import com.gartafen.tidalcommission.task.model.TaskSource;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.gartafen.tidalcommission.task.runtime.TaskBoardNbt;
import com.gartafen.tidalcommission.task.runtime.TaskSlotRuntime;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TidalCommissionScreen extends Screen {
    /**
     * Number of slots on the board; every per-slot array in this screen and in CardLayout is sized
     * by it, and slot indices run 0 to 4.
     */
    private static final int CARD_COUNT = 5;
    /**
     * The board is drawn as if the game's GUI scale were 3, so its size on screen stays about the
     * same whatever GUI scale the player picked, until the window is too small.
     */
    private static final float BOARD_TARGET_GUI_SCALE = 3.0F;
    /**
     * Smallest canvas, in board units, that the board is laid out for; when the screen is narrower
     * or shorter than this times the base scale, updateBoardViewport shrinks the scale so the
     * canvas never drops below it.
     */
    private static final float MIN_BOARD_CANVAS_WIDTH = 640.0F;
    private static final float MIN_BOARD_CANVAS_HEIGHT = 420.0F;
    /**
     * Upper bound for body text scale on cards; preferredCardTextScale and fitScale only shrink
     * from here, never grow past it.
     */
    private static final float CARD_TEXT_SCALE = 1.45F;
    private static final float STRIP_TEXT_SCALE = 1.45F;
    private static final float BUTTON_TEXT_SCALE = 1.45F;
    private static final float LOCK_TEXT_SCALE = 1.45F;
    /**
     * Total flip time in milliseconds; the slot changes state at half of it, 290 ms, when the card
     * is edge-on.
     */
    private static final long FLIP_DURATION_MS = 580L;
    /**
     * After a flip ends on a face-up or in-progress card, its text fades from transparent to
     * opaque over this many milliseconds.
     */
    private static final long CONTENT_FADE_DURATION_MS = 150L;
    /**
     * Content starts this many pixels lower and slides up to its place as the fade runs; see
     * fadeYOffset.
     */
    private static final int CONTENT_FADE_Y_OFFSET = 6;
    private static final ResourceLocation HEART_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/hardcore_heart.png");
    private static final ResourceLocation BOARD_BACKDROP_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/board_backdrop.png");
    private static final ResourceLocation GRAY_CARD_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/cards/pic1.png");
    private static final ResourceLocation WHITE_CARD_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/cards/pic2.png");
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
    private static final ResourceLocation CARD_WARM_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/commission_card_warm.png");
    private static final ResourceLocation CARD_LOCKED_TEXTURE = ResourceLocation.fromNamespaceAndPath("tidalcommission", "textures/gui/commission_card_locked.png");

    /**
     * The live board this screen reads and mutates; incoming states are copied into it rather than
     * replacing the reference, so other holders of the same object see the changes.
     */
    private final PlayerTaskBoard board;
    /**
     * Tier chosen on a face-down card, 1 to 3, while its open-confirm dialog is showing; 0 means
     * no dialog. clearPendingExcept keeps at most one slot non-zero.
     */
    private final int[] pendingTier = new int[CARD_COUNT];
    /**
     * Util.getMillis value when a slot's flip began; 0 means the slot is not flipping, and every
     * other flip array is only meaningful while this is positive.
     */
    private final long[] flipStartMillis = new long[CARD_COUNT];
    /**
     * Tier to give the slot when a face-up flip reaches its midpoint.
     */
    private final int[] flipPendingTier = new int[CARD_COUNT];
    /**
     * Acceptance deadline, in game ticks, written into the slot at a face-up flip's midpoint.
     */
    private final long[] flipPendingDeadlineGameTime = new long[CARD_COUNT];
    /**
     * True once applyFlipMidpoint has changed the slot's state for the current flip, so tick and
     * settleActiveFlips apply it at most once.
     */
    private final boolean[] flipApplied = new boolean[CARD_COUNT];
    /**
     * Epoch milliseconds at which a penalty or cooldown ends, held until the flip midpoint writes
     * it into the slot.
     */
    private final long[] flipPenaltyUntil = new long[CARD_COUNT];
    /**
     * Task definition revealed by a face-up flip; kept here because the slot itself is reset to
     * face-down while the card turns.
     */
    private final TaskDefinition[] flipPendingDefinition = new TaskDefinition[CARD_COUNT];
    /**
     * Util.getMillis value when a slot's content fade began; 0 means no fade, and tick resets it
     * once the fade time has passed.
     */
    private final long[] contentFadeStartMillis = new long[CARD_COUNT];
    /**
     * What the slot becomes at the flip midpoint; non-null exactly while flipStartMillis is
     * positive for that slot, which drawFlipCard relies on.
     */
    private final FlipTarget[] flipTargets = new FlipTarget[CARD_COUNT];

    /**
     * Slot whose Yes/No abandon prompt is open, or -1; while set, the next left click anywhere
     * outside the flip check and the two tab buttons closes the prompt.
     */
    private int abandonConfirmSlot = -1;

    /**
     * Hit rects from the most recent render; starts empty so a click before the first frame finds
     * nothing.
     */
    private CardLayout layout = CardLayout.empty();
    /**
     * Message shown at the top of the board; an empty component means none, and then the
     * auto-offer countdown is shown instead.
     */
    private Component feedback = Component.empty();
    /**
     * Client ticks left before feedback is cleared; tick counts it down at 20 per second.
     */
    private int feedbackTicks;
    /**
     * Per-slot index into the enabled source list for directed slots; it may fall out of range if
     * that list changes, so readers normalise it with floorMod first.
     */
    private final int[] directedSourceIndices = new int[CARD_COUNT];
    /**
     * Bottom-bar button rects are rebuilt in drawPlayerCommissionButton each frame and read by
     * mouseClicked; null means the button was not drawn.
     */
    private Rect playerCommissionButton;
    private Rect playerCommissionManageButton;
    private Rect commissionRecordButton;
    private Rect taskLineButton;
    /**
     * Factor from board units to screen GUI units, set by updateBoardViewport, clamped to 0.35 to
     * 3.0.
     */
    private float boardScale = 1.0F;
    /**
     * Canvas size in board units, equal to the screen size divided by boardScale; all layout uses
     * these instead of width and height.
     */
    private int boardCanvasWidth;
    private int boardCanvasHeight;

    /**
     * Opens the board with no initial message.
     */
    public TidalCommissionScreen(PlayerTaskBoard board) {
        this(board, Component.empty());
    }

    /**
     * A non-empty initial message stays for 70 ticks, 3.5 seconds, longer than the 50 ticks used
     * by setFeedback.
     */
    public TidalCommissionScreen(PlayerTaskBoard board, Component initialFeedback) {
        super(Component.translatable("screen.tidalcommission.board"));
        this.board = board;
        if (initialFeedback != null && !initialFeedback.getString().isEmpty()) {
            this.feedback = initialFeedback;
            this.feedbackTicks = 70;
        }
    }

    /**
     * Merges a new board state into the live board and picks at most one slot to animate, checking
     * in order an open, an accept and then a penalty transition; only the first match animates and
     * the method returns right after it. When no slot qualifies the whole state is copied in. The
     * caller's message is shown as feedback whenever it is non-empty.
     */
    public void applyServerBoardState(PlayerTaskBoard nextBoard, Component message, String messageKey) {
        // The next auto-reveal time is taken over first so every branch below, including those
        // that copy only one slot or nothing, keeps the countdown current.
        this.board.setNextAutoRevealGameTime(nextBoard.nextAutoRevealGameTime());

        // Any slot going from face-down to face-up with a definition qualifies here, whatever the
        // message key.
        int openAnimationSlot = openAnimationSlot(nextBoard, messageKey);
        if (openAnimationSlot >= 0) {
            TaskSlotRuntime nextRuntime = nextBoard.slot(openAnimationSlot);
            TaskDefinition definition = nextRuntime.definition();
            // The flip needs a tier of at least 1 so the revealed card shows one or more lit
            // hearts.
            int tier = Math.max(1, nextRuntime.openedTier());
            // Writing the incoming board to NBT and reading it back copies every slot into the
            // live board, including the one about to flip.
            TaskBoardNbt.read(TaskBoardNbt.write(nextBoard), this.board);
            // The copied slot is put back face-down so the card keeps showing its back until the
            // flip midpoint reveals it; the definition, tier and deadline were read from
            // nextRuntime above, so this reset does not lose them.
            this.board.slot(openAnimationSlot).resetToFaceDown();
            // Any tier choice still pending on this slot is dropped, which also hides its confirm
            // dialog.
            this.pendingTier[openAnimationSlot] = 0;
            if (message != null && !message.getString().isEmpty()) {
                setFeedback(message);
            }
            // From here tick drives the reveal; applyFlipMidpoint writes the saved values at 50
            // percent progress.
            startFlip(openAnimationSlot, tier, definition, nextRuntime.deadlineGameTime());
            return;
        }

        // Only fires for the accepted or accepted-with-voucher message keys and a face-up to
        // in-progress change.
        int acceptAnimationSlot = acceptAnimationSlot(nextBoard, messageKey);
        if (acceptAnimationSlot >= 0) {
            // This branch copies only the accepted slot's fields; the other slots keep their
            // current local values until a later full copy.
            TaskSlotRuntime current = this.board.slot(acceptAnimationSlot);
            TaskSlotRuntime next = nextBoard.slot(acceptAnimationSlot);
            current.setDefinition(next.definition());
            current.setLastTaskId(next.lastTaskId());
            current.setOpenedTier(next.openedTier());
            current.setDeadlineGameTime(next.deadlineGameTime());
            current.setPenaltyUntilEpochMillis(next.penaltyUntilEpochMillis());
            current.setLowTimeWarned(next.lowTimeWarned());
            // The slot stays face-up for now; the flip's midpoint switches it to in-progress.
            current.setState(TaskSlotState.FACE_UP);
            if (message != null && !message.getString().isEmpty()) {
                setFeedback(message);
            }
            startInProgressFlip(acceptAnimationSlot);
            return;
        }

        // Fires only for the penalty-entered key, on a slot that was face-up or in progress and is
        // now under penalty.
        int penaltyAnimationSlot = penaltyAnimationSlot(nextBoard, messageKey);
        if (penaltyAnimationSlot >= 0) {
            // The live board is not touched in this branch; the midpoint clears the slot and
            // writes the penalty state and end time.
            TaskSlotRuntime next = nextBoard.slot(penaltyAnimationSlot);
            if (message != null && !message.getString().isEmpty()) {
                setFeedback(message);
            }
            // Example: a penalty ending 60 000 ms from now flips the card, and about 290 ms later
            // the slot shows the locked face with a one-minute timer.
            startPenaltyFlip(penaltyAnimationSlot, next.penaltyUntilEpochMillis());
            return;
        }

        // Fallback for all other updates: copy the whole board with no animation.
        TaskBoardNbt.read(TaskBoardNbt.write(nextBoard), this.board);
        if (message != null && !message.getString().isEmpty()) {
            setFeedback(message);
        }
    }

    /**
     * Returns the first slot, scanning from 0, that is face-down here and face-up with a
     * definition in the incoming board, or -1.
     */
    private int openAnimationSlot(PlayerTaskBoard nextBoard, String messageKey) {
        for (int slotIndex = 0; slotIndex < CARD_COUNT; slotIndex++) {
            TaskSlotRuntime current = this.board.slot(slotIndex);
            TaskSlotRuntime next = nextBoard.slot(slotIndex);
            if (current.state() == TaskSlotState.FACE_DOWN
                    && next.state() == TaskSlotState.FACE_UP
                    && next.definition() != null) {
                return slotIndex;
            }
        }
        return -1;
    }

    /**
     * Returns the first slot that moves from face-up to in-progress with a definition, but only
     * when the message key is one of the two accept keys; otherwise -1.
     */
    private int acceptAnimationSlot(PlayerTaskBoard nextBoard, String messageKey) {
        if (!"screen.tidalcommission.accepted".equals(messageKey)
                && !"screen.tidalcommission.accepted_with_voucher".equals(messageKey)) {
            return -1;
        }
        for (int slotIndex = 0; slotIndex < CARD_COUNT; slotIndex++) {
            TaskSlotRuntime current = this.board.slot(slotIndex);
            TaskSlotRuntime next = nextBoard.slot(slotIndex);
            if (current.state() == TaskSlotState.FACE_UP
                    && next.state() == TaskSlotState.IN_PROGRESS
                    && next.definition() != null) {
                return slotIndex;
            }
        }
        return -1;
    }

    /**
     * Returns the first slot that is face-up or in progress here and under penalty in the incoming
     * board, only for the penalty-entered key; otherwise -1.
     */
    private int penaltyAnimationSlot(PlayerTaskBoard nextBoard, String messageKey) {
        if (!"screen.tidalcommission.penalty_entered".equals(messageKey)) {
            return -1;
        }
        for (int slotIndex = 0; slotIndex < CARD_COUNT; slotIndex++) {
            TaskSlotRuntime current = this.board.slot(slotIndex);
            TaskSlotRuntime next = nextBoard.slot(slotIndex);
            if ((current.state() == TaskSlotState.FACE_UP
                    || current.state() == TaskSlotState.IN_PROGRESS)
                    && next.state() == TaskSlotState.PENALTY) {
                return slotIndex;
            }
        }
        return -1;
    }

    /**
     * The game keeps running while the board is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty so super.render draws no default backdrop; render fills its own translucent dim
     * layer instead.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Any flip still running is completed before closing, so the live board holds the final state
     * and finishFlip persists it.
     */
    @Override
    public void onClose() {
        settleActiveFlips();
        super.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key and the board key both close the screen, so the key that opened it
        // also dismisses it. Flips are settled first, as in onClose.
        if (this.minecraft != null
                && (this.minecraft.options.keyInventory.matches(keyCode, scanCode)
                || ClientHooks.matchesOpenBoardKey(keyCode, scanCode))) {
            settleActiveFlips();
            this.minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Advances flips and fades by wall-clock milliseconds, not ticks, so animation speed does not
     * depend on tick rate; tick only decides when state changes happen.
     */
    @Override
    public void tick() {
        super.tick();
        // One timestamp for all slots keeps their progress checks consistent within a tick.
        long now = Util.getMillis();
        for (int slotIndex = 0; slotIndex < CARD_COUNT; slotIndex++) {
            if (this.flipStartMillis[slotIndex] > 0L) {
                float progress = flipProgress(slotIndex, now);
                // Ticks arrive every 50 ms, so the state change lands within one tick after the
                // halfway point, near the moment the card is edge-on.
                if (!this.flipApplied[slotIndex] && progress >= 0.5F) {
                    applyFlipMidpoint(slotIndex);
                }
                // A flip can reach its midpoint and its end in the same tick; the midpoint is
                // applied first so finishFlip sees the new state.
                if (progress >= 1.0F) {
                    finishFlip(slotIndex);
                }
            }
            // Once 150 ms have passed the fade is cleared, and contentAlpha goes back to returning
            // 1.
            if (this.contentFadeStartMillis[slotIndex] > 0L
                    && now - this.contentFadeStartMillis[slotIndex] >= CONTENT_FADE_DURATION_MS) {
                this.contentFadeStartMillis[slotIndex] = 0L;
            }
        }
        // Pre-decrement clears the message on the tick the counter reaches zero; a counter already
        // at 0 is left alone.
        if (this.feedbackTicks > 0 && --this.feedbackTicks == 0) {
            this.feedback = Component.empty();
        }
    }

    /**
     * Handles only the left button; the checks run in a fixed order and the first hit consumes the
     * click, so overlapping rects resolve to the earlier check.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // The viewport is refreshed so the click uses the current scale, but the layout rects are
        // those filled during the last render.
        updateBoardViewport();
        double localMouseX = toBoardMouseX(mouseX);
        double localMouseY = toBoardMouseY(mouseY);
        // While any card is turning, every left click is swallowed so no request can be sent
        // against a state that is still changing.
        if (hasActiveFlip()) {
            return true;
        }
        // The records and task-line buttons are checked before the abandon prompt, so they work
        // even while the prompt is open.
        if (this.commissionRecordButton != null && this.commissionRecordButton.contains(localMouseX, localMouseY)) {
            playUiSound(SoundEvents.BOOK_PAGE_TURN, 0.8F, 1.0F);
            ClientHooks.openCommissionCodexScreen();
            return true;
        }
        if (this.taskLineButton != null && this.taskLineButton.contains(localMouseX, localMouseY)) {
            playUiSound(SoundEvents.BOOK_PAGE_TURN, 0.8F, 1.0F);
            ClientHooks.requestTaskLines();
            return true;
        }
        // With the abandon prompt open, Yes sends the abandon request, No closes it, and a click
        // anywhere else also closes it and is consumed.
        if (this.abandonConfirmSlot >= 0) {
            Rect yes = this.layout.abandonConfirmYesButtons[this.abandonConfirmSlot];
            Rect no = this.layout.abandonConfirmNoButtons[this.abandonConfirmSlot];
            if (yes != null && yes.contains(localMouseX, localMouseY)) {
                playUiSound(SoundEvents.UI_BUTTON_CLICK, 1.0F, 0.9F);
                TaskSlotRuntime runtime = this.board.slot(this.abandonConfirmSlot);
                executeAbandon(this.abandonConfirmSlot, runtime);
                this.abandonConfirmSlot = -1;
                return true;
            }
            if (no != null && no.contains(localMouseX, localMouseY)) {
                playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.75F, 0.85F);
                this.abandonConfirmSlot = -1;
                return true;
            }
            this.abandonConfirmSlot = -1;
            return true;
        }
        // The config check is repeated here because the button rects come from the previous frame
        // and the setting could have turned off since then.
        if (ClientSyncedConfig.playerCommissionsEnabled()
                && this.playerCommissionButton != null
                && this.playerCommissionButton.contains(localMouseX, localMouseY)) {
            playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.8F, 1.0F);
            Minecraft.getInstance().setScreen(new PlayerCommissionCreateScreen(this.board));
            return true;
        }
        if (ClientSyncedConfig.playerCommissionsEnabled()
                && this.playerCommissionManageButton != null
                && this.playerCommissionManageButton.contains(localMouseX, localMouseY)) {
            playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.8F, 1.0F);
            Minecraft.getInstance().setScreen(new PlayerCommissionManageScreen(this.board));
            return true;
        }

        // Only the card under the pointer is handled; its state decides which of its buttons are
        // live.
        for (int slotIndex = 0; slotIndex < CARD_COUNT; slotIndex++) {
            Rect cardRect = this.layout.cards[slotIndex];
            if (cardRect == null || !cardRect.contains(localMouseX, localMouseY)) {
                continue;
            }

            TaskSlotRuntime runtime = this.board.slot(slotIndex);
            // Face-down cards: source arrows, then the confirm dialog, then the three hearts.
            if (runtime.state() == TaskSlotState.FACE_DOWN) {
                // Changing a directed slot's source also clears its pending tier, which closes any
                // open confirm dialog for it.
                if (isDirectedSlot(slotIndex)) {
                    if (this.layout.directedLeftButtons[slotIndex] != null
                            && this.layout.directedLeftButtons[slotIndex].contains(localMouseX, localMouseY)) {
                        playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.6F, 0.95F);
                        cycleDirectedSource(slotIndex, -1);
                        this.pendingTier[slotIndex] = 0;
                        return true;
                    }
                    if (this.layout.directedRightButtons[slotIndex] != null
                            && this.layout.directedRightButtons[slotIndex].contains(localMouseX, localMouseY)) {
                        playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.6F, 1.1F);
                        cycleDirectedSource(slotIndex, 1);
                        this.pendingTier[slotIndex] = 0;
                        return true;
                    }
                }

                // Confirm and wait rects exist only while the dialog was drawn last frame, because
                // the layout is rebuilt empty every render.
                if (this.pendingTier[slotIndex] > 0) {
                    if (this.layout.confirmButtons[slotIndex] != null
                            && this.layout.confirmButtons[slotIndex].contains(localMouseX, localMouseY)) {
                        playUiSound(SoundEvents.BOOK_PAGE_TURN, 0.95F, 1.05F);
                        confirmOpen(slotIndex, this.pendingTier[slotIndex]);
                        return true;
                    }
                    if (this.layout.waitButtons[slotIndex] != null
                            && this.layout.waitButtons[slotIndex].contains(localMouseX, localMouseY)) {
                        playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.7F, 0.8F);
                        this.pendingTier[slotIndex] = 0;
                        return true;
                    }
                }

                // Heart index 0, 1 or 2 becomes tier 1, 2 or 3; other cards' pending tiers are
                // cleared first so only one confirm dialog is open at a time.
                for (int heartIndex = 0; heartIndex < 3; heartIndex++) {
                    Rect heartRect = this.layout.hearts[slotIndex][heartIndex];
                    if (heartRect != null && heartRect.contains(localMouseX, localMouseY)) {
                        playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.6F, 1.2F);
                        clearPendingExcept(slotIndex);
                        this.pendingTier[slotIndex] = heartIndex + 1;
                        return true;
                    }
                }
            } else if (runtime.state() == TaskSlotState.FACE_UP && runtime.definition() != null) {
                // Face-up cards only record the abandon prompt or send the accept request; the
                // slot changes when the new board state comes back through applyServerBoardState.
                if (this.layout.abandonButtons[slotIndex] != null
                        && this.layout.abandonButtons[slotIndex].contains(localMouseX, localMouseY)) {
                    playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.8F, 0.85F);
                    this.abandonConfirmSlot = slotIndex;
                    return true;
                }
                if (this.layout.acceptButtons[slotIndex] != null
                        && this.layout.acceptButtons[slotIndex].contains(localMouseX, localMouseY)) {
                    playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.9F, 1.0F);
                    acceptTask(slotIndex, runtime);
                    return true;
                }
            } else if (runtime.state() == TaskSlotState.IN_PROGRESS && runtime.definition() != null) {
                // In-progress cards open the detail screen or the abandon prompt; any other click
                // on the card is consumed.
                if (this.layout.acceptButtons[slotIndex] != null
                        && this.layout.acceptButtons[slotIndex].contains(localMouseX, localMouseY)) {
                    playUiSound(SoundEvents.BOOK_PAGE_TURN, 0.8F, 1.15F);
                    Minecraft.getInstance().setScreen(new TidalCommissionDetailScreen(this.board, slotIndex));
                    return true;
                }
                if (this.layout.abandonButtons[slotIndex] != null
                        && this.layout.abandonButtons[slotIndex].contains(localMouseX, localMouseY)) {
                    playUiSound(SoundEvents.UI_BUTTON_CLICK, 0.8F, 0.85F);
                    this.abandonConfirmSlot = slotIndex;
                    return true;
                }
                // Stops the click from reaching super for in-progress cards even when no button
                // was hit.
                return true;
            } else if (runtime.state() == TaskSlotState.REWARD_PENDING && runtime.definition() != null) {
                if (this.layout.acceptButtons[slotIndex] != null
                        && this.layout.acceptButtons[slotIndex].contains(localMouseX, localMouseY)) {
                    playUiSound(SoundEvents.BOOK_PAGE_TURN, 0.8F, 1.15F);
                    Minecraft.getInstance().setScreen(new RewardChoiceScreen(this.board, slotIndex));
                }
                return true;
            } else if (runtime.state() == TaskSlotState.COOLDOWN) {
                // Cooldown cards have no buttons but still consume the click; penalty cards fall
                // through and the click goes to super.
                return true;
            }
        }

        // Reached by clicks outside every card and button, and by clicks on penalty cards or on
        // face-down cards that hit none of their controls.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Each frame dims the screen, recomputes viewport and layout, then draws every card by its
     * state under the board scale; draw helpers write button rects into the new layout as they go.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Alpha 0x90, about 56 percent black, over the whole window, drawn outside the board
        // scale.
        guiGraphics.fill(0, 0, this.width, this.height, 0x90000000);

        updateBoardViewport();
        // A new layout each frame means rects for buttons not drawn this frame stay null, so they
        // cannot be clicked.
        this.layout = calculateLayout();
        // Pointer positions are converted into canvas units so hover checks match the scaled
        // drawing.
        int localMouseX = Mth.floor(toBoardMouseX(mouseX));
        int localMouseY = Mth.floor(toBoardMouseY(mouseY));

        guiGraphics.pose().pushPose();
        // Everything drawn until popPose is in canvas units; for example at scale 1.2857 a
        // 747-unit canvas fills a 960-wide screen.
        guiGraphics.pose().scale(this.boardScale, this.boardScale, 1.0F);
        drawBoardBackdrop(guiGraphics, this.layout.boardBackdrop);
        for (int i = 0; i < CARD_COUNT; i++) {
            // A flipping card draws only its turning shell, with no text or buttons, whatever its
            // stored state.
            if (this.flipStartMillis[i] > 0L) {
                drawFlipCard(guiGraphics, i, this.layout.cards[i]);
                continue;
            }
            TaskSlotRuntime runtime = this.board.slot(i);
            // States whose required definition is missing fall through to the final else and show
            // the face-down card.
            if (runtime.state() == TaskSlotState.FACE_DOWN) {
                drawGrayCard(guiGraphics, i, this.layout.cards[i], localMouseX, localMouseY);
            } else if (runtime.state() == TaskSlotState.FACE_UP && runtime.definition() != null) {
                drawWhiteCard(guiGraphics, i, this.layout.cards[i], localMouseX, localMouseY, runtime, contentAlpha(i));
            } else if (runtime.state() == TaskSlotState.IN_PROGRESS && runtime.definition() != null) {
                drawAcceptedCard(guiGraphics, i, this.layout.cards[i], localMouseX, localMouseY, runtime, contentAlpha(i));
            } else if (runtime.state() == TaskSlotState.REWARD_PENDING && runtime.definition() != null) {
                drawRewardPendingCard(guiGraphics, i, this.layout.cards[i], localMouseX, localMouseY, runtime, contentAlpha(i));
            } else if (runtime.state() == TaskSlotState.PENALTY) {
                // Penalty and cooldown timers count epoch milliseconds against
                // System.currentTimeMillis, while task deadlines elsewhere use game ticks.
                drawTimedLockCard(
                        guiGraphics,
                        this.layout.cards[i],
                        runtime,
                        Component.translatable("screen.tidalcommission.penalty_label"),
                        Component.translatable(
                                "screen.tidalcommission.penalty_timer",
                                formatPenaltySeconds(Math.max(0L, runtime.penaltyUntilEpochMillis() - System.currentTimeMillis()))
                        )
                );
            } else if (runtime.state() == TaskSlotState.COOLDOWN) {
                drawTimedLockCard(
                        guiGraphics,
                        this.layout.cards[i],
                        runtime,
                        Component.translatable("screen.tidalcommission.cooldown_label"),
                        Component.translatable(
                                "screen.tidalcommission.cooldown_timer",
                                formatPenaltySeconds(Math.max(0L, runtime.penaltyUntilEpochMillis() - System.currentTimeMillis()))
                        )
                );
            } else {
                drawGrayCard(guiGraphics, i, this.layout.cards[i], localMouseX, localMouseY);
            }
        }
        // Feedback and the auto-offer countdown share the top line; feedback wins while present.
        if (!this.feedback.getString().isEmpty()) {
            Component tip = Component.translatable("screen.tidalcommission.tip_prefix", this.feedback);
            // The tip shrinks to fit the canvas width less 40 units, but not below 0.8; a longer
            // message overflows.
            float tipScale = fitScale(tip, this.boardCanvasWidth - 40, CARD_TEXT_SCALE, 0.80F);
            drawCenteredScaledString(guiGraphics, tip, this.boardCanvasWidth / 2, Math.max(12, this.boardCanvasHeight / 14), 0xFFF0E2A4, tipScale);
        } else {
            drawAutomaticOfferStatus(guiGraphics);
        }
        // Also rebuilds the bottom button rects, so it must run in every frame for those buttons
        // to be clickable.
        drawPlayerCommissionButton(guiGraphics, localMouseX, localMouseY);
        guiGraphics.pose().popPose();
    }

    /**
     * Shows the time until the next automatic offer, centred 22 units above the first card but
     * never higher than y 12; hidden when no reveal is scheduled.
     */
    private void drawAutomaticOfferStatus(GuiGraphics guiGraphics) {
        if (this.board.nextAutoRevealGameTime() <= 0L || this.layout.cards[0] == null) {
            return;
        }
        // Example: reveal at tick 24 000, game time 22 800, leaves 1 200 ticks; a past time shows
        // 0 instead of a negative value.
        long remainingTicks = Math.max(0L, this.board.nextAutoRevealGameTime() - currentGameTime());
        Component refill = Component.translatable(
                "screen.tidalcommission.auto_offer_remaining",
                TaskUiHelper.formatRemainingTicks(remainingTicks)
        );
        int y = Math.max(12, this.layout.cards[0].y - 22);
        float scale = fitScale(refill, this.boardCanvasWidth - 80, CARD_TEXT_SCALE, 0.80F);
        drawCenteredScaledString(guiGraphics, refill, this.boardCanvasWidth / 2, y, 0xFFF0E2A4, scale);
    }

    /**
     * Places the bottom bar: records and task lines from the left edge of the backdrop, create and
     * manage from the right edge, all 96 by 22 with 8-unit gaps.
     */
    private void drawPlayerCommissionButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Without a backdrop all four rects are cleared so mouseClicked cannot hit stale
        // positions.
        if (this.layout.boardBackdrop == null) {
            this.commissionRecordButton = null;
            this.taskLineButton = null;
            this.playerCommissionButton = null;
            this.playerCommissionManageButton = null;
            return;
        }

        int width = 96;
        int height = 22;
        int gap = 8;
        // Example with the backdrop at x 10, y 10, 727 by 400: records sits at x 22, y 378, and
        // task lines at x 126.
        this.commissionRecordButton = new Rect(
                this.layout.boardBackdrop.x + 12,
                this.layout.boardBackdrop.bottom() - height - 10,
                width,
                height
        );
        drawButton(
                guiGraphics,
                this.commissionRecordButton,
                mouseX,
                mouseY,
                Component.translatable("screen.tidalcommission.tab.records"),
                BUTTON_NEUTRAL_TEXTURE,
                BUTTON_NEUTRAL_HOVER_TEXTURE,
                1.0F
        );
        this.taskLineButton = new Rect(
                this.commissionRecordButton.right() + gap,
                this.commissionRecordButton.y,
                width,
                height
        );
        drawButton(
                guiGraphics,
                this.taskLineButton,
                mouseX,
                mouseY,
                Component.translatable("screen.tidalcommission.tab.task_lines"),
                BUTTON_NEUTRAL_TEXTURE,
                BUTTON_NEUTRAL_HOVER_TEXTURE,
                1.0F
        );

        // When player commissions are disabled their rects are nulled, which mouseClicked also
        // checks.
        if (!ClientSyncedConfig.playerCommissionsEnabled()) {
            this.playerCommissionButton = null;
            this.playerCommissionManageButton = null;
            return;
        }

        // With the same backdrop, create sits at x 629 and manage at x 525, its left neighbour.
        this.playerCommissionButton = new Rect(
                this.layout.boardBackdrop.right() - width - 12,
                this.layout.boardBackdrop.bottom() - height - 10,
                width,
                height
        );
        this.playerCommissionManageButton = new Rect(this.playerCommissionButton.x - width - gap, this.playerCommissionButton.y, width, height);
        drawButton(
                guiGraphics,
                this.playerCommissionManageButton,
                mouseX,
                mouseY,
                Component.translatable("screen.tidalcommission.player_commission.manage"),
                BUTTON_NEUTRAL_TEXTURE,
                BUTTON_NEUTRAL_HOVER_TEXTURE,
                1.0F
        );
        drawButton(
                guiGraphics,
                this.playerCommissionButton,
                mouseX,
                mouseY,
                Component.translatable("screen.tidalcommission.player_commission.create"),
                BUTTON_NEUTRAL_TEXTURE,
                BUTTON_NEUTRAL_HOVER_TEXTURE,
                1.0F
        );
    }

    /**
     * Draws the board as a dark outer border 2 units wider on each side, a brown rounded body,
     * thin plank lines every 8 units and light and dark edge lines at top and bottom.
     */
    private void drawBoardBackdrop(GuiGraphics guiGraphics, Rect rect) {
        if (rect == null) {
            return;
        }
        drawRoundedRect(guiGraphics, rect.x - 2, rect.y - 2, rect.right() + 2, rect.bottom() + 2, 4, 0xE21F1712);
        drawRoundedRect(guiGraphics, rect.x, rect.y, rect.right(), rect.bottom(), 4, 0xF04E3320);
        int plankHeight = 8;
        // Plank lines stop 5 units short of the top and bottom; y / 8 parity alternates two
        // slightly different colours.
        for (int y = rect.y + 5; y < rect.bottom() - 5; y += plankHeight) {
            int color = (((y / plankHeight) & 1) == 0) ? 0x4230201A : 0x36261914;
            guiGraphics.fill(rect.x + 6, y, rect.right() - 6, Math.min(rect.bottom() - 5, y + 1), color);
        }
        guiGraphics.fill(rect.x + 7, rect.y + 7, rect.right() - 7, rect.y + 8, 0x4AE0A05F);
        guiGraphics.fill(rect.x + 7, rect.bottom() - 8, rect.right() - 7, rect.bottom() - 7, 0x7020100A);
    }

    /**
     * Face-down card: locked shell, three tier hearts from the layout, the source selector for
     * directed slots, and the open-confirm dialog when a tier is pending.
     */
    private void drawGrayCard(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, int mouseX, int mouseY) {
        boolean hovered = cardRect.contains(mouseX, mouseY);
        drawCardShell(guiGraphics, cardRect, false, hovered);
        if (hovered) {
            drawRoundedRect(guiGraphics, cardRect.x + 3, cardRect.y + 3, cardRect.right() - 3, cardRect.bottom() - 3, 2, 0x12FFFFFF);
        }

        for (int heartIndex = 0; heartIndex < 3; heartIndex++) {
            Rect heartRect = this.layout.hearts[slotIndex][heartIndex];
            boolean heartHovered = heartRect.contains(mouseX, mouseY);
            boolean selected = this.pendingTier[slotIndex] == heartIndex + 1;
            // Selected hearts draw at 112 percent size and full alpha, hovered at 106 percent and
            // 0.95, others at normal size and 0.86.
            float scale = selected ? 1.12F : heartHovered ? 1.06F : 1.0F;
            float alpha = selected ? 1.0F : heartHovered ? 0.95F : 0.86F;
            drawHeart(guiGraphics, heartRect, alpha, scale);
        }

        if (isDirectedSlot(slotIndex)) {
            drawDirectedSourceSelector(guiGraphics, slotIndex, cardRect, mouseX, mouseY);
        }

        // The dialog is drawn last so it covers the selector and lower card area.
        if (this.pendingTier[slotIndex] > 0) {
            drawOpenConfirmDialog(guiGraphics, slotIndex, cardRect, mouseX, mouseY, this.pendingTier[slotIndex]);
        }
    }

    /**
     * Draws the directed source strip near the card bottom and records its left and right arrow
     * rects in the layout for mouseClicked.
     */
    private void drawDirectedSourceSelector(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, int mouseX, int mouseY) {
        SourceConfig.SourceDefinition source = currentDirectedSource(slotIndex);
        int selectorX = cardRect.x + 10;
        // Strip height is card height / 13 held between 20 and 25; a 328-tall card gives 25.
        int selectorH = Math.min(25, Math.max(20, cardRect.height / 13));
        int selectorY = cardRect.bottom() - selectorH - 14;
        int selectorW = cardRect.width - 20;
        // Each arrow takes a 22-unit-wide hit area at one end of the strip.
        Rect leftRect = new Rect(selectorX, selectorY, 22, selectorH);
        Rect rightRect = new Rect(selectorX + selectorW - 22, selectorY, 22, selectorH);
        this.layout.directedLeftButtons[slotIndex] = leftRect;
        this.layout.directedRightButtons[slotIndex] = rightRect;

        // The strip takes the source's colour at alpha 0.92.
        drawRoundedRect(guiGraphics, selectorX, selectorY, selectorX + selectorW, selectorY + selectorH, 1, withAlpha(source.color(), 0.92F));

        drawCenteredScaledString(guiGraphics, Component.literal("<"), leftRect.centerX(), selectorY + 5, 0xFF2D2117, 1.15F);
        drawCenteredScaledString(guiGraphics, Component.literal(">"), rightRect.centerX(), selectorY + 5, 0xFF2D2117, 1.15F);

        Component name = source.displayComponent();
        // The name may use the strip width less 50 units, leaving room for both arrows.
        float nameScale = fitScale(name, selectorW - 50, preferredStripTextScale(cardRect), 0.68F);
        drawCenteredScaledString(guiGraphics, name, cardRect.centerX(), selectorY + 6, 0xFF2D2117, nameScale);

        if (leftRect.contains(mouseX, mouseY)) {
            guiGraphics.fill(leftRect.x, leftRect.y, leftRect.right(), leftRect.bottom(), 0x22FFFFFF);
        }
        if (rightRect.contains(mouseX, mouseY)) {
            guiGraphics.fill(rightRect.x, rightRect.y, rightRect.right(), rightRect.bottom(), 0x22FFFFFF);
        }
    }

    private void drawDirectedTierButtons(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, int mouseX, int mouseY) {
        int buttonY = cardRect.y + 48;
        int buttonSize = Mth.clamp(cardRect.width / 5, 22, 32);
        int gap = Math.max(7, buttonSize / 3);
        int totalWidth = buttonSize * 3 + gap * 2;
        int x = cardRect.centerX() - totalWidth / 2;
        for (int i = 0; i < 3; i++) {
            Rect tierRect = new Rect(x + i * (buttonSize + gap), buttonY, buttonSize, buttonSize);
            this.layout.hearts[slotIndex][i] = tierRect;
            boolean hovered = tierRect.contains(mouseX, mouseY);
            boolean selected = this.pendingTier[slotIndex] == i + 1;
            float scale = selected ? 1.12F : hovered ? 1.06F : 1.0F;
            float alpha = selected ? 1.0F : hovered ? 0.95F : 0.86F;
            drawHeart(guiGraphics, tierRect, alpha, scale);
        }
    }

    /**
     * Face-up card: warm shell with hover tint, then its contents at the fade alpha and offset.
     */
    private void drawWhiteCard(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, int mouseX, int mouseY, TaskSlotRuntime runtime, float contentAlpha) {
        drawCardShell(guiGraphics, cardRect, true, cardRect.contains(mouseX, mouseY));
        if (cardRect.contains(mouseX, mouseY)) {
            drawRoundedRect(guiGraphics, cardRect.x + 3, cardRect.y + 3, cardRect.right() - 3, cardRect.bottom() - 3, 2, 0x10FFFFFF);
        }
        drawFaceUpContents(guiGraphics, slotIndex, cardRect, mouseX, mouseY, runtime, contentAlpha, fadeYOffset(slotIndex, contentAlpha));
    }

    /**
     * In-progress card: same shell, a faint dark hover tint, and the in-progress contents.
     */
    private void drawAcceptedCard(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, int mouseX, int mouseY, TaskSlotRuntime runtime, float contentAlpha) {
        drawCardShell(guiGraphics, cardRect, true, cardRect.contains(mouseX, mouseY));
        if (cardRect.contains(mouseX, mouseY)) {
            drawRoundedRect(guiGraphics, cardRect.x + 3, cardRect.y + 3, cardRect.right() - 3, cardRect.bottom() - 3, 2, 0x10000000);
        }
        drawInProgressContents(guiGraphics, slotIndex, cardRect, mouseX, mouseY, runtime, contentAlpha, fadeYOffset(slotIndex, contentAlpha));
    }

    /**
     * Reward-pending card: hearts for the opened tier, a green ready strip, up to 3 lines of the
     * brief and one full-width choose button.
     */
    private void drawRewardPendingCard(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, int mouseX, int mouseY, TaskSlotRuntime runtime, float alpha) {
        drawCardShell(guiGraphics, cardRect, true, cardRect.contains(mouseX, mouseY));
        TaskDefinition definition = runtime.definition();
        drawHeartsRow(guiGraphics, runtime.openedTier(), cardRect.centerX(), cardRect.y + 6, alpha);
        drawStatusStrip(guiGraphics, cardRect, Component.translatable("screen.tidalcommission.reward_choice_ready"), 0xFF77A85B, 0, alpha);
        int textX = cardRect.x + 12;
        int textWidth = cardRect.width - 24;
        int textY = statusStripBottom(cardRect, 0) + 12;
        float textScale = preferredCardTextScale(cardRect);
        drawWrappedScaled(guiGraphics, Component.literal(definition.briefDescription()), textX, textY,
                textWidth, withAlpha(0xFF34281B, alpha), 3, textScale);
        // The one button is stored as the accept rect so mouseClicked's reward-pending branch
        // finds it; the abandon rect is cleared because this state offers no abandon.
        int buttonY = actionButtonTop(cardRect);
        Rect choose = new Rect(cardRect.x + 10, buttonY, cardRect.width - 20, actionButtonHeight(cardRect));
        this.layout.acceptButtons[slotIndex] = choose;
        this.layout.abandonButtons[slotIndex] = null;
        drawButton(guiGraphics, choose, mouseX, mouseY,
                Component.translatable("screen.tidalcommission.reward_choice_open"),
                BUTTON_ACCEPT_TEXTURE, BUTTON_ACCEPT_HOVER_TEXTURE, alpha);
    }

    /**
     * Penalty and cooldown cards: locked shell with a dark overlay and a centred title and
     * countdown; no buttons are recorded.
     */
    private void drawTimedLockCard(GuiGraphics guiGraphics, Rect cardRect, TaskSlotRuntime runtime, Component title, Component timer) {
        drawCardShell(guiGraphics, cardRect, false, false);
        // Overlay alpha 0xB9, about 73 percent black.
        drawRoundedRect(guiGraphics, cardRect.x + 2, cardRect.y + 2, cardRect.right() - 2, cardRect.bottom() - 2, 2, 0xB9000000);
        float titleScale = fitScale(title, cardRect.width - 20, preferredLockTextScale(cardRect), 0.76F);
        float timerScale = fitScale(timer, cardRect.width - 20, preferredLockTextScale(cardRect), 0.72F);
        // Title sits 16 units above the vertical centre and the timer 3 units below it.
        drawCenteredScaledString(guiGraphics, title, cardRect.centerX(), cardRect.y + cardRect.height / 2 - 16, 0xFFE8D98D, titleScale);
        drawCenteredScaledString(guiGraphics, timer, cardRect.centerX(), cardRect.y + cardRect.height / 2 + 3, 0xFFFFEAA0, timerScale);
    }

    /**
     * Draws a turning card by squeezing its shell horizontally around the card's centre.
     */
    private void drawFlipCard(GuiGraphics guiGraphics, int slotIndex, Rect cardRect) {
        float progress = flipProgress(slotIndex, Util.getMillis());
        // smootherStep eases in and out and maps 0.5 to 0.5, so the edge-on moment stays at the
        // midpoint.
        float eased = smootherStep(progress);
        // |cos(eased·π)| goes 1, 0, 1 over the flip; the 0.035 floor keeps a thin sliver visible
        // at the edge-on moment.
        float scaleX = Math.max(0.035F, Math.abs(Mth.cos(eased * Mth.PI)));
        // The card shows its new face once the flip passes the halfway point.
        boolean warm = switch (this.flipTargets[slotIndex]) {
            case FACE_UP -> progress >= 0.5F;
            case IN_PROGRESS -> true;
            case PENALTY, COOLDOWN -> progress < 0.5F;
        };
        // Translate, scale, translate back keeps the card's centre fixed while its width shrinks;
        // only x is scaled.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(cardRect.centerX(), 0.0F, 0.0F);
        guiGraphics.pose().scale(scaleX, 1.0F, 1.0F);
        guiGraphics.pose().translate(-cardRect.centerX(), 0.0F, 0.0F);
        drawCardShell(guiGraphics, cardRect, warm, false);
        guiGraphics.pose().popPose();
    }

    /**
     * Draws a card frame stretched from a 160 by 360 texture: warm for revealed cards, locked for
     * face-down or locked ones.
     */
    private void drawCardShell(GuiGraphics guiGraphics, Rect cardRect, boolean warm, boolean hovered) {
        drawUiTexture(guiGraphics, warm ? CARD_WARM_TEXTURE : CARD_LOCKED_TEXTURE, cardRect, 1.0F, 160, 360);
        if (hovered) {
            drawRoundedRect(guiGraphics, cardRect.x + 4, cardRect.y + 4, cardRect.right() - 4, cardRect.bottom() - 4, 2, 0x12FFFFFF);
        }
    }

    /**
     * Dashes are 3 units long with 2-unit gaps; the last dash is clipped at x2.
     */
    private void drawDashedLine(GuiGraphics guiGraphics, int x1, int y, int x2, int color) {
        for (int x = x1; x < x2; x += 5) {
            guiGraphics.fill(x, y, Math.min(x + 3, x2), y + 1, color);
        }
    }

    /**
     * Approximates a rounded rectangle with fills: a centre column, two side strips, and corner
     * squares inset by one pixel so each corner's outermost pixel stays empty.
     */
    private void drawRoundedRect(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int radius, int color) {
        // Empty or inverted rectangles draw nothing.
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        // The radius is limited to half the smaller side; for example a 6-wide rect with radius 4
        // uses 3.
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
     * Draws the tier confirm dialog inside a face-down card, showing tier, cost count and cost
     * item, and records its confirm and wait rects in the layout.
     */
    private void drawOpenConfirmDialog(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, int mouseX, int mouseY, int tier) {
        OpenCostConfig.OpenCostEntry cost = openCostForSlot(slotIndex, tier);

        // For a 129 by 328 card the dialog is min(111, 164) = 111 wide and min(max(94, 250), 112)
        // = 112 tall.
        int dialogWidth = Math.min(cardRect.width - 18, 164);
        int dialogHeight = Math.min(Math.max(94, cardRect.height - 78), 112);
        int dialogX = cardRect.x + (cardRect.width - dialogWidth) / 2;
        // It starts at least 60 units below the card top, or a third of the card height when
        // larger: 109 for a 328-tall card, which keeps it below the heart row.
        int dialogY = cardRect.y + Math.max(60, cardRect.height / 3);
        Rect dialogRect = new Rect(dialogX, dialogY, dialogWidth, dialogHeight);

        // Button height is dialog height / 5 held between 18 and 20.
        int buttonHeight = Math.min(20, Math.max(18, dialogHeight / 5));
        // The two buttons split the width after 12-unit side margins and a 10-unit gap; with a
        // 111-wide dialog each is (111 - 34) / 2 = 38 wide.
        Rect confirmRect = new Rect(dialogX + 12, dialogY + dialogHeight - buttonHeight - 12, (dialogWidth - 34) / 2, buttonHeight);
        Rect waitRect = new Rect(confirmRect.right() + 10, confirmRect.y, (dialogWidth - 34) / 2, buttonHeight);

        this.layout.confirmButtons[slotIndex] = confirmRect;
        this.layout.waitButtons[slotIndex] = waitRect;

        drawPaperDialog(guiGraphics, dialogRect, PANEL_COMPACT_TEXTURE);

        int ribbonHeight = 18;
        guiGraphics.fill(dialogRect.x + 10, dialogRect.y + 8, dialogRect.right() - 10, dialogRect.y + 8 + ribbonHeight, 0xD78A4D2A);
        Component title = Component.translatable("screen.tidalcommission.confirm");
        float titleScale = fitScale(title, dialogWidth - 24, CARD_TEXT_SCALE, 0.80F);
        drawCenteredScaledString(guiGraphics, title, dialogRect.centerX(), dialogRect.y + 11, 0xFFFBEFDF, titleScale);

        Component line = Component.translatable(
                "screen.tidalcommission.open_confirm",
                TaskUiHelper.tierDisplay(tier),
                cost.count(),
                cost.displayName()
        );
        float textScale = fitScale(line, dialogWidth - 24, preferredCardTextScale(cardRect), 0.78F);
        // The wrap width is divided by the scale so that, once scaled, lines fill the dialog width
        // less 24 units.
        List<FormattedCharSequence> wrapped = this.font.split(line, Math.max(1, Math.round((dialogWidth - 24) / textScale)));
        int textY = dialogY + 34;
        // At most three lines are shown; any more are left out.
        for (int i = 0; i < wrapped.size() && i < 3; i++) {
            drawScaledSequence(guiGraphics, wrapped.get(i), dialogX + 12, textY + i * scaledLineStep(textScale), 0xFF4B2C18, textScale);
        }

        drawButton(guiGraphics, confirmRect, mouseX, mouseY,
                Component.translatable("screen.tidalcommission.confirm"),
                BUTTON_CONFIRM_TEXTURE, BUTTON_CONFIRM_HOVER_TEXTURE, 1.0F);
        drawButton(guiGraphics, waitRect, mouseX, mouseY,
                Component.translatable("screen.tidalcommission.wait"),
                BUTTON_WAIT_TEXTURE, BUTTON_WAIT_HOVER_TEXTURE, 1.0F);
    }

    private void drawPaperDialog(GuiGraphics guiGraphics, Rect rect, ResourceLocation texture) {
        drawUiTexture(guiGraphics, texture, rect, 1.0F, 256, 96);
    }

    /**
     * Face-up contents, top to bottom: hearts, source strip, up to 4 lines of brief, dashed rule,
     * requirement, accept cost, duration, optional offer deadline, then reward lines that fit
     * above the buttons; yOffset moves the upper part during the fade.
     */
    private void drawFaceUpContents(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, int mouseX, int mouseY, TaskSlotRuntime runtime, float alpha, int yOffset) {
        TaskDefinition definition = runtime.definition();
        if (definition == null) {
            return;
        }
        float textScale = preferredCardTextScale(cardRect);
        // Hearts light up to the opened tier; the rest are drawn at 28 percent of the alpha.
        drawHeartsRow(guiGraphics, runtime.openedTier(), cardRect.centerX(), cardRect.y + 6 + yOffset, alpha);

        drawStatusStrip(guiGraphics, cardRect, sourceComponent(definition), sourceColor(definition), yOffset, alpha);

        int textX = cardRect.x + 12;
        int textWidth = cardRect.width - 24;
        // Text below the strip follows statusStripBottom, which must use the same geometry as
        // drawStatusStrip.
        int textY = statusStripBottom(cardRect, yOffset) + 9;
        textY = drawWrappedScaled(guiGraphics, Component.literal(definition.briefDescription()), textX, textY,
                textWidth, withAlpha(0xFF34281B, alpha), 4, textScale);
        textY += 5;

        drawDashedLine(guiGraphics, textX, textY, cardRect.right() - 12, withAlpha(0x8A8D744F, alpha));
        textY += 7;

        // Each section returns the y below itself, so sections stack whatever their wrapped
        // height.
        textY = drawCardSection(guiGraphics, Component.translatable("screen.tidalcommission.requirement_label"),
                requirementText(definition, runtime), textX, textY, textWidth, alpha, textScale);
        textY = drawCardSection(guiGraphics, Component.translatable("screen.tidalcommission.accept_cost_label"),
                acceptCostText(definition), textX, textY + 2, textWidth, alpha, textScale);
        // A definition duration of zero or less shows unlimited; otherwise the days shown come
        // from the synced timing config for the definition's tier.
        Component duration = definition.duration() <= 0.0
                ? Component.translatable("screen.tidalcommission.duration_unlimited")
                : Component.translatable(
                "screen.tidalcommission.duration_label",
                formatDays(ClientSyncedConfig.timing().taskDurationDays(definition.tier()))
        );
        textY = drawCardSection(guiGraphics, duration, Component.empty(), textX, textY + 2, textWidth, alpha, textScale);
        // An acceptance deadline is shown only when set; at 1 200 ticks or fewer, a minute at 20
        // ticks per second, it turns red.
        if (runtime.deadlineGameTime() > 0L) {
            long remainingTicks = Math.max(0L, runtime.deadlineGameTime() - currentGameTime());
            Component deadline = Component.translatable(
                    "screen.tidalcommission.offer_accept_remaining",
                    TaskUiHelper.formatRemainingTicks(remainingTicks)
            );
            int deadlineColor = remainingTicks <= 1200L ? 0xFFB53A2D : 0xFF6F5530;
            drawScaledString(guiGraphics, deadline, textX, textY + 2, withAlpha(deadlineColor, alpha),
                    fitScale(deadline, textWidth, textScale, 0.76F));
            textY += scaledLineStep(textScale) + 4;
        }

        // Reward lines start below the label and must end 6 units above the action buttons.
        drawScaledString(guiGraphics, Component.translatable("screen.tidalcommission.reward_label"), textX, textY + 3, withAlpha(0xFF6F5530, alpha), textScale);
        int rewardY = textY + 3 + scaledLineStep(textScale);
        int rewardBottom = actionButtonTop(cardRect) - 6;
        for (Component line : rewardLines(definition)) {
            // A line that would cross that limit stops the loop, so extra rewards are cut off
            // instead of covering the buttons.
            if (rewardY + scaledLineStep(textScale) > rewardBottom) {
                break;
            }
            rewardY = drawWrappedScaled(guiGraphics, line, textX, rewardY, textWidth - 8, withAlpha(0xFF2B2B2B, alpha), 1, textScale);
        }

        // Buttons and the corner icon are drawn after the text so they sit on top of it.
        drawFaceUpActionButtons(guiGraphics, slotIndex, cardRect, mouseX, mouseY, alpha);
        drawSourceCornerIcon(guiGraphics, slotIndex, cardRect, definition, alpha, mouseX, mouseY, false);
    }

    /**
     * In-progress contents: hearts, an accepted strip, the brief, a dashed rule and the time left,
     * then detail and abandon buttons.
     */
    private void drawInProgressContents(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, int mouseX, int mouseY, TaskSlotRuntime runtime, float alpha, int yOffset) {
        TaskDefinition definition = runtime.definition();
        if (definition == null) {
            return;
        }

        float textScale = preferredCardTextScale(cardRect);
        drawHeartsRow(guiGraphics, runtime.openedTier(), cardRect.centerX(), cardRect.y + 6 + yOffset, alpha);

        drawStatusStrip(guiGraphics, cardRect, Component.translatable("screen.tidalcommission.accepted_badge"), 0xFFE8808A, yOffset, alpha);

        int textX = cardRect.x + 12;
        int textWidth = cardRect.width - 24;
        int textY = statusStripBottom(cardRect, yOffset) + 9;
        textY = drawWrappedScaled(guiGraphics, Component.literal(definition.briefDescription()), textX, textY,
                textWidth, withAlpha(0xFF34281B, alpha), 4, textScale);
        textY += 5;

        drawDashedLine(guiGraphics, textX, textY, cardRect.right() - 12, withAlpha(0x8A8D744F, alpha));
        textY += 7;

        // A deadline of zero or less shows unlimited; otherwise the time left counts game ticks
        // and is floored at 0.
        Component remainingText = runtime.deadlineGameTime() <= 0L
                ? Component.translatable("screen.tidalcommission.remaining_unlimited")
                : Component.translatable(
                "screen.tidalcommission.remaining_label",
                TaskUiHelper.formatRemainingTicks(Math.max(0L, runtime.deadlineGameTime() - currentGameTime()))
        );
        drawScaledString(guiGraphics, remainingText, textX, textY, withAlpha(0xFF5E4B31, alpha), fitScale(remainingText, textWidth, textScale, 0.78F));

        drawInProgressActionButton(guiGraphics, slotIndex, cardRect, mouseX, mouseY, alpha);
        drawSourceCornerIcon(guiGraphics, slotIndex, cardRect, definition, alpha, mouseX, mouseY, false);
    }

    /**
     * Draws three hearts centred on centerX, lighting the first activeHearts of them.
     */
    private void drawHeartsRow(GuiGraphics guiGraphics, int activeHearts, int centerX, int y, float alpha) {
        // All cards share size, so card 0 gives the width; 112 is used before any layout exists.
        int referenceWidth = this.layout.cards[0] == null ? 112 : this.layout.cards[0].width;
        // A 129-wide card gives 129 / 4 = 32, clamped to 28, with a gap of min(28 / 3, 8) = 8.
        int heartSize = Mth.clamp(referenceWidth / 4, 18, 28);
        int heartGap = Mth.clamp(heartSize / 3, 5, 8);
        int totalHeartWidth = heartSize * 3 + heartGap * 2;
        int heartStartX = centerX - totalHeartWidth / 2;
        for (int heartIndex = 0; heartIndex < 3; heartIndex++) {
            float heartAlpha = heartIndex < activeHearts ? alpha : alpha * 0.28F;
            drawHeart(guiGraphics, new Rect(heartStartX + heartIndex * (heartSize + heartGap), y, heartSize, heartSize), heartAlpha, 1.0F);
        }
    }

    /**
     * Draws a coloured strip 33 units below the card top, inset 10 units each side, with the text
     * centred in it.
     */
    private void drawStatusStrip(GuiGraphics guiGraphics, Rect cardRect, Component text, int color, int yOffset, float alpha) {
        int stripX = cardRect.x + 10;
        int stripY = cardRect.y + 33 + yOffset;
        int stripW = cardRect.width - 20;
        int stripH = Mth.clamp(cardRect.height / 15, 15, 18);
        drawRoundedRect(guiGraphics, stripX, stripY, stripX + stripW, stripY + stripH, 1, withAlpha(color, alpha));
        float stripScale = fitScale(text, stripW - 10, preferredStripTextScale(cardRect), 0.72F);
        // The text is centred vertically using a glyph height of 9 times the scale; for an 18-tall
        // strip at scale 1.0 the text sits 5 units down.
        int stripTextY = stripY + Math.max(1, Math.round((stripH - 9.0F * stripScale) / 2.0F));
        drawCenteredScaledString(guiGraphics, text, cardRect.centerX(), stripTextY, withAlpha(0xFF3C2A1A, alpha), stripScale);
    }

    /**
     * Must match the strip geometry in drawStatusStrip; 328 / 15 = 21 clamps to 18, so the strip
     * ends at card.y + 51 plus the fade offset.
     */
    private int statusStripBottom(Rect cardRect, int yOffset) {
        return cardRect.y + 33 + yOffset + Mth.clamp(cardRect.height / 15, 15, 18);
    }

    /**
     * Draws a label line and, when the value is not blank, one wrapped value line below it;
     * returns the y after whichever was drawn.
     */
    private int drawCardSection(GuiGraphics guiGraphics, Component label, Component value, int x, int y, int width, float alpha, float scale) {
        drawScaledString(guiGraphics, label, x, y, withAlpha(0xFF6F5530, alpha), fitScale(label, width, scale, 0.78F));
        if (value != null && !value.getString().isBlank()) {
            int valueY = y + scaledLineStep(scale);
            return drawWrappedScaled(guiGraphics, value, x, valueY, width, withAlpha(0xFF2B2B2B, alpha), 1, scale);
        }
        return y + scaledLineStep(scale);
    }

    /**
     * Colour of the task's source from the synced source config.
     */
    private int sourceColor(TaskDefinition definition) {
        return ClientSyncedConfig.sources().definition(definition.source()).color();
    }

    /**
     * Draws the source's item icon in the card's lower-right corner, just above the action
     * buttons.
     */
    private void drawSourceCornerIcon(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, TaskDefinition definition, float alpha, int mouseX, int mouseY, boolean clickable) {
        ItemStack iconStack = ClientSyncedConfig.sources().definition(definition.source()).iconStack();
        // Icons are iconSize square, width / 6 clamped between 14 and 22; a 129-wide card gives
        // 21.
        int iconSize = Mth.clamp(cardRect.width / 6, 14, 22);
        int iconX = cardRect.right() - iconSize - 6;
        int iconY = actionButtonTop(cardRect) - iconSize - 5;
        Rect iconRect = new Rect(iconX, iconY, iconSize, iconSize);
        // A hit rect is only stored when clickable is true, otherwise the slot's entry is cleared.
        this.layout.sourceButtons[slotIndex] = clickable ? iconRect : null;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(iconX, iconY, 0.0F);
        // Items render at 16 units, so scaling by iconSize / 16 fills the icon rect.
        guiGraphics.pose().scale(iconSize / 16.0F, iconSize / 16.0F, 1.0F);
        guiGraphics.renderItem(iconStack, 0, 0);
        guiGraphics.pose().popPose();
        if (clickable && iconRect.contains(mouseX, mouseY)) {
            guiGraphics.fill(iconX, iconY, iconX + iconSize, iconY + iconSize, withAlpha(0x30FFFFFF, alpha));
        }
    }

    /**
     * Splits the button row into an accept button and an abandon button of equal width, 10-unit
     * side padding and a 5-unit gap.
     */
    private void drawFaceUpActionButtons(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, int mouseX, int mouseY, float alpha) {
        int buttonY = actionButtonTop(cardRect);
        int horizontalPadding = 10;
        int gap = 5;
        // A 129-wide card gives (129 - 20 - 5) / 2 = 52 units per button.
        int buttonWidth = (cardRect.width - horizontalPadding * 2 - gap) / 2;
        int buttonHeight = actionButtonHeight(cardRect);
        Rect acceptRect = new Rect(cardRect.x + horizontalPadding, buttonY, buttonWidth, buttonHeight);
        Rect abandonRect = new Rect(acceptRect.right() + gap, buttonY, buttonWidth, buttonHeight);
        drawAbandonAwareButtons(guiGraphics, slotIndex, mouseX, mouseY, alpha, acceptRect, abandonRect,
                Component.translatable("screen.tidalcommission.accept"),
                BUTTON_ACCEPT_TEXTURE, BUTTON_ACCEPT_HOVER_TEXTURE);
    }

    /**
     * Same two-button row as the face-up card, with a detail button in place of accept.
     */
    private void drawInProgressActionButton(GuiGraphics guiGraphics, int slotIndex, Rect cardRect, int mouseX, int mouseY, float alpha) {
        int buttonY = actionButtonTop(cardRect);
        int horizontalPadding = 10;
        int gap = 5;
        int buttonWidth = (cardRect.width - horizontalPadding * 2 - gap) / 2;
        int buttonHeight = actionButtonHeight(cardRect);
        Rect detailRect = new Rect(cardRect.x + horizontalPadding, buttonY, buttonWidth, buttonHeight);
        Rect abandonRect = new Rect(detailRect.right() + gap, buttonY, buttonWidth, buttonHeight);
        drawAbandonAwareButtons(guiGraphics, slotIndex, mouseX, mouseY, alpha, detailRect, abandonRect,
                Component.translatable("screen.tidalcommission.detail"),
                BUTTON_WAIT_TEXTURE, BUTTON_WAIT_HOVER_TEXTURE);
    }

    /**
     * Draws either the normal primary and abandon buttons or, for the slot whose abandon prompt is
     * open, Yes and No in the same places; each mode nulls the other mode's rects so only visible
     * buttons can be clicked.
     */
    private void drawAbandonAwareButtons(GuiGraphics guiGraphics, int slotIndex, int mouseX, int mouseY, float alpha,
                                         Rect primaryRect, Rect abandonRect, Component primaryText,
                                         ResourceLocation primaryTexture, ResourceLocation primaryHoverTexture) {
        // Yes takes the primary button's place and No the abandon button's.
        if (this.abandonConfirmSlot == slotIndex) {
            this.layout.acceptButtons[slotIndex] = null;
            this.layout.abandonButtons[slotIndex] = null;
            this.layout.abandonConfirmYesButtons[slotIndex] = primaryRect;
            this.layout.abandonConfirmNoButtons[slotIndex] = abandonRect;
            drawButton(guiGraphics, primaryRect, mouseX, mouseY,
                    Component.translatable("screen.tidalcommission.yes"),
                    BUTTON_CONFIRM_TEXTURE, BUTTON_CONFIRM_HOVER_TEXTURE, alpha);
            drawButton(guiGraphics, abandonRect, mouseX, mouseY,
                    Component.translatable("screen.tidalcommission.no"),
                    BUTTON_WAIT_TEXTURE, BUTTON_WAIT_HOVER_TEXTURE, alpha);
            return;
        }

        this.layout.abandonConfirmYesButtons[slotIndex] = null;
        this.layout.abandonConfirmNoButtons[slotIndex] = null;
        this.layout.acceptButtons[slotIndex] = primaryRect;
        this.layout.abandonButtons[slotIndex] = abandonRect;
        drawButton(guiGraphics, primaryRect, mouseX, mouseY, primaryText, primaryTexture, primaryHoverTexture, alpha);
        drawButton(guiGraphics, abandonRect, mouseX, mouseY,
                Component.translatable("screen.tidalcommission.abandon"),
                BUTTON_DANGER_TEXTURE, BUTTON_DANGER_HOVER_TEXTURE, alpha);
    }

    /**
     * Draws the 9 by 9 heart texture stretched to rect and scaled about its centre, so selection
     * enlargement grows evenly outward.
     */
    private void drawHeart(GuiGraphics guiGraphics, Rect rect, float alpha, float scale) {
        float baseSize = 9.0F;
        guiGraphics.pose().pushPose();
        // Moves to the rect's centre, scales, then steps back half the base size so the texture
        // stays centred.
        guiGraphics.pose().translate(rect.centerX(), rect.y + rect.height / 2.0F, 0.0F);
        guiGraphics.pose().scale((rect.width / baseSize) * scale, (rect.height / baseSize) * scale, 1.0F);
        guiGraphics.pose().translate(-baseSize / 2.0F, -baseSize / 2.0F, 0.0F);
        RenderSystem.enableBlend();
        // Alpha is applied through the shader colour, which needs blending on.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        guiGraphics.blit(HEART_TEXTURE, 0, 0, 0.0F, 0.0F, 9, 9, 9, 9);
        // The shader colour is restored so later draws are not tinted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        guiGraphics.pose().popPose();
    }

    /**
     * Fade-in alpha from 0 to 1 over 150 ms; 1 when no fade runs. Example: 75 ms in gives 0.5.
     */
    private float contentAlpha(int slotIndex) {
        if (this.contentFadeStartMillis[slotIndex] <= 0L) {
            return 1.0F;
        }
        long elapsed = Util.getMillis() - this.contentFadeStartMillis[slotIndex];
        return Mth.clamp(elapsed / (float) CONTENT_FADE_DURATION_MS, 0.0F, 1.0F);
    }

    /**
     * Offset shrinks from 6 to 0 as alpha rises; alpha 0.5 gives round(3.0) = 3.
     */
    private int fadeYOffset(int slotIndex, float alpha) {
        if (this.contentFadeStartMillis[slotIndex] <= 0L) {
            return 0;
        }
        return Math.round((1.0F - alpha) * CONTENT_FADE_Y_OFFSET);
    }

    private String formatPenaltySeconds(long remainingMillis) {
        return TaskUiHelper.formatRemainingMillis(remainingMillis);
    }

    /**
     * Replaces the top byte of an ARGB colour with alpha times 255, truncated and clamped; 0.5
     * gives 127, 0x7F.
     */
    private int withAlpha(int color, float alpha) {
        int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    private int drawWrapped(GuiGraphics guiGraphics, Font font, Component component, int x, int y, int width, int color, int maxLines) {
        List<FormattedCharSequence> lines = font.split(component, width);
        int drawn = Math.min(lines.size(), maxLines);
        for (int i = 0; i < drawn; i++) {
            guiGraphics.drawString(font, lines.get(i), x, y + i * 10, color, false);
        }
        return y + drawn * 10;
    }

    /**
     * Wraps text at width / scale unscaled units, so the scaled lines fill width, draws up to
     * maxLines, and returns the y below the last line drawn.
     */
    private int drawWrappedScaled(GuiGraphics guiGraphics, Component component, int x, int y, int width, int color, int maxLines, float scale) {
        int wrapWidth = Math.max(1, Math.round(width / scale));
        List<FormattedCharSequence> lines = this.font.split(component, wrapWidth);
        int drawn = Math.min(lines.size(), maxLines);
        int step = scaledLineStep(scale);
        for (int i = 0; i < drawn; i++) {
            drawScaledSequence(guiGraphics, lines.get(i), x, y + i * step, color, scale);
        }
        return y + drawn * step;
    }

    /**
     * One line step is font line height plus 2, times the scale, rounded; with a 9-unit font at
     * 1.31 it is round(14.4) = 14.
     */
    private int scaledLineStep(float scale) {
        return Math.round((this.font.lineHeight + 2) * scale);
    }

    /**
     * Card text scale from card size: for 129 by 328, 129 / 76 = 1.70 and 328 / 250 = 1.31 give
     * 1.31, held between 0.78 and 1.45.
     */
    private float preferredCardTextScale(Rect cardRect) {
        float fitted = Math.min(CARD_TEXT_SCALE, Math.min(cardRect.width / 76.0F, cardRect.height / 250.0F));
        return Mth.clamp(fitted, 0.78F, CARD_TEXT_SCALE);
    }

    /**
     * Same idea for strip text with divisors 72 and 210, between 0.76 and 1.45.
     */
    private float preferredStripTextScale(Rect cardRect) {
        float fitted = Math.min(STRIP_TEXT_SCALE, Math.min(cardRect.width / 72.0F, cardRect.height / 210.0F));
        return Mth.clamp(fitted, 0.76F, STRIP_TEXT_SCALE);
    }

    /**
     * Same idea for locked-card text with divisors 84 and 210.
     */
    private float preferredLockTextScale(Rect cardRect) {
        float fitted = Math.min(LOCK_TEXT_SCALE, Math.min(cardRect.width / 84.0F, cardRect.height / 210.0F));
        return Mth.clamp(fitted, 0.76F, LOCK_TEXT_SCALE);
    }

    /**
     * Shrinks the preferred scale just enough for the text to fit the width, but not below
     * minScale, so text that cannot fit even at the minimum overflows.
     */
    private float fitScale(Component text, int availableWidth, float preferredScale, float minScale) {
        int textWidth = this.font.width(text);
        // Empty text or a non-positive width keeps the preferred scale and avoids dividing by
        // zero.
        if (textWidth <= 0 || availableWidth <= 0) {
            return preferredScale;
        }
        // Example: 200 units of text in 160 units at preferred 1.45 gives 0.8.
        float fitted = Math.min(preferredScale, availableWidth / (float) textWidth);
        return Mth.clamp(fitted, minScale, preferredScale);
    }

    /**
     * Height is card height / 18 held between 18 and 22; a 328-tall card gives 18.
     */
    private int actionButtonHeight(Rect cardRect) {
        return Mth.clamp(cardRect.height / 18, 18, 22);
    }

    /**
     * Buttons end 11 units above the card bottom; rewards and the corner icon are placed relative
     * to this top.
     */
    private int actionButtonTop(Rect cardRect) {
        return cardRect.bottom() - actionButtonHeight(cardRect) - 11;
    }

    private void drawScaledString(GuiGraphics guiGraphics, Component text, int x, int y, int color, float scale) {
        drawScaledSequence(guiGraphics, text.getVisualOrderText(), x, y, color, scale);
    }

    /**
     * Centres by subtracting half the scaled width; integer rounding can shift odd widths by one
     * unit.
     */
    private void drawCenteredScaledString(GuiGraphics guiGraphics, Component text, int centerX, int y, int color, float scale) {
        int scaledWidth = Math.round(this.font.width(text) * scale);
        drawScaledString(guiGraphics, text, centerX - scaledWidth / 2, y, color, scale);
    }

    /**
     * Translates first and scales second so text starts at x, y while its size follows the scale.
     */
    private void drawScaledSequence(GuiGraphics guiGraphics, FormattedCharSequence text, int x, int y, int color, float scale) {
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(x, y, 0.0F);
        guiGraphics.pose().scale(scale, scale, 1.0F);
        guiGraphics.drawString(this.font, text, 0, 0, color, false);
        guiGraphics.pose().popPose();
    }

    /**
     * Objective text comes from TaskUiHelper, which receives the runtime as well as the
     * definition.
     */
    private Component requirementText(TaskDefinition definition, TaskSlotRuntime runtime) {
        return TaskUiHelper.objectiveSummary(definition, runtime);
    }

    private Component acceptCostText(TaskDefinition definition) {
        return TaskUiHelper.acceptCostDisplay(definition.primaryAcceptCost(), definition.extraAcceptCost());
    }

    private Component rewardText(TaskDefinition definition) {
        if (definition.source().isGray()) {
            return Component.translatable("screen.tidalcommission.unknown_reward");
        }
        if (!definition.rewardOptions().isEmpty()) {
            return Component.translatable(
                    "screen.tidalcommission.reward_choice_summary",
                    definition.rewardChoiceCount(),
                    definition.rewardOptions().size()
            );
        }
        StringBuilder builder = new StringBuilder();
        if (definition.primaryReward() != null) {
            builder.append(TaskUiHelper.rewardDisplay(definition.primaryReward()).getString());
        }
        if (definition.extraRewards() != null && !definition.extraRewards().isEmpty()) {
            for (int i = 0; i < definition.extraRewards().size(); i++) {
                builder.append(" / ").append(TaskUiHelper.rewardDisplay(definition.extraRewards().get(i)).getString());
            }
        }
        return Component.literal(builder.toString());
    }

    /**
     * Gray-source tasks hide their reward; tasks with reward options show one summary line of
     * choice count and option count; otherwise the primary reward and each extra reward with a
     * label, or a single none line.
     */
    private List<Component> rewardLines(TaskDefinition definition) {
        // The gray check comes first, so options and fixed rewards of such tasks are not shown.
        if (definition.source().isGray()) {
            return List.of(Component.translatable("screen.tidalcommission.unknown_reward"));
        }
        if (!definition.rewardOptions().isEmpty()) {
            return List.of(Component.translatable(
                    "screen.tidalcommission.reward_choice_summary",
                    definition.rewardChoiceCount(),
                    definition.rewardOptions().size()
            ));
        }
        // Each extra reward becomes a literal line, the translated label and the reward text
        // joined by ": ".
        List<Component> lines = new ArrayList<>();
        if (definition.primaryReward() != null) {
            lines.add(TaskUiHelper.rewardDisplay(definition.primaryReward()));
        }
        if (definition.extraRewards() != null && !definition.extraRewards().isEmpty()) {
            for (int i = 0; i < definition.extraRewards().size(); i++) {
                Component prefix = Component.translatable("screen.tidalcommission.detail_extra_reward_label");
                lines.add(Component.literal(prefix.getString() + ": " + TaskUiHelper.rewardDisplay(definition.extraRewards().get(i)).getString()));
            }
        }
        // An empty list would leave the reward area blank, so a none line stands in.
        return lines.isEmpty() ? List.of(Component.translatable("screen.tidalcommission.none")) : lines;
    }

    private Component sourceComponent(TaskDefinition definition) {
        return TaskUiHelper.sourceDisplay(definition.source());
    }

    /**
     * A slot is directed when the synced source config maps a directed slot to its index.
     */
    private boolean isDirectedSlot(int slotIndex) {
        return directedSlotForIndex(slotIndex) != null;
    }

    private SourceConfig.DirectedSlot directedSlotForIndex(int slotIndex) {
        return ClientSyncedConfig.sources().directedSlotForIndex(slotIndex);
    }

    /**
     * Normalises and stores the slot's source index before reading it, so a shorter source list
     * never indexes out of range; with no enabled sources it shows the OFFICIAL definition.
     */
    private SourceConfig.SourceDefinition currentDirectedSource(int slotIndex) {
        List<SourceConfig.SourceDefinition> sources = ClientSyncedConfig.sources().enabledSources();
        if (sources.isEmpty()) {
            return ClientSyncedConfig.sources().definition(TaskSource.OFFICIAL);
        }
        // Example: stored index 5 with 3 enabled sources becomes 2.
        this.directedSourceIndices[slotIndex] = Math.floorMod(this.directedSourceIndices[slotIndex], sources.size());
        return sources.get(this.directedSourceIndices[slotIndex]);
    }

    /**
     * Moves the slot's source index by direction and wraps both ways; from 0 with -1 and 4 sources
     * it goes to 3. No enabled sources resets it to 0.
     */
    private void cycleDirectedSource(int slotIndex, int direction) {
        List<SourceConfig.SourceDefinition> sources = ClientSyncedConfig.sources().enabledSources();
        if (sources.isEmpty()) {
            this.directedSourceIndices[slotIndex] = 0;
            return;
        }
        this.directedSourceIndices[slotIndex] = Math.floorMod(this.directedSourceIndices[slotIndex] + direction, sources.size());
    }

    /**
     * Whole days print without decimals, 3.0 as "3d"; other values use two decimals with a fixed
     * locale, 1.5 as "1.50d".
     */
    private String formatDays(double days) {
        if (days == (long) days) {
            return ((long) days) + "d";
        }
        return String.format(Locale.ROOT, "%.2fd", days);
    }

    /**
     * Draws a textured button, switching to the hover texture under the pointer, with its label
     * centred and scaled to fit.
     */
    private void drawButton(GuiGraphics guiGraphics,
                            Rect rect, int mouseX, int mouseY,
                            Component text,
                            ResourceLocation normalTexture,
                            ResourceLocation hoverTexture,
                            float alpha) {
        boolean hovered = rect.contains(mouseX, mouseY);
        drawUiTexture(guiGraphics, hovered ? hoverTexture : normalTexture, rect, alpha, 256, 64);
        // The preferred label scale follows button width / 54 between 0.74 and 1.45; a 96-wide
        // button gives 1.45, which fitScale then lowers to fit width less 8.
        float textScale = fitScale(text, rect.width - 8, Mth.clamp(rect.width / 54.0F, 0.74F, BUTTON_TEXT_SCALE), 0.72F);
        // Centres a 9-unit glyph height at the scale, then raises the text one unit.
        int textY = rect.y + Math.max(1, Math.round((rect.height - 9.0F * textScale) / 2.0F)) - 1;
        drawCenteredScaledString(guiGraphics, text, rect.centerX(), textY, withAlpha(0xFFF7E8C5, alpha), textScale);
    }

    private int buttonColor(ResourceLocation texture, boolean hovered) {
        String path = texture.getPath();
        if (path.contains("accept") || path.contains("confirm")) {
            return hovered ? 0xFFE9C779 : 0xFFD6B05E;
        }
        if (path.contains("danger")) {
            return hovered ? 0xFFD09075 : 0xFFB5775D;
        }
        if (path.contains("wait")) {
            return hovered ? 0xFFD8CEC0 : 0xFFC4B8A9;
        }
        return hovered ? 0xFFD6C9B6 : 0xFFC4B7A3;
    }

    /**
     * Stretches a full texture of the given native size over rect, tinted by alpha.
     */
    private void drawUiTexture(GuiGraphics guiGraphics,
                               ResourceLocation texture,
                               Rect rect,
                               float alpha,
                               int textureWidth,
                               int textureHeight) {
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(rect.x, rect.y, 0.0F);
        // The blit uses native texture pixels, so scaling by rect size over texture size maps the
        // whole texture onto the rect.
        guiGraphics.pose().scale(rect.width / (float) textureWidth, rect.height / (float) textureHeight, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        guiGraphics.blit(texture, 0, 0, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
        // Shader colour and blend are reset so later draws are unaffected.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        guiGraphics.pose().popPose();
    }

    private void drawCardTexture(GuiGraphics guiGraphics, ResourceLocation texture, Rect cardRect, float scaleX) {
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(cardRect.centerX(), cardRect.y, 0.0F);
        guiGraphics.pose().scale(scaleX, 1.0F, 1.0F);
        guiGraphics.pose().translate(-cardRect.width / 2.0F, 0.0F, 0.0F);
        guiGraphics.pose().scale(cardRect.width / 256.0F, cardRect.height / 512.0F, 1.0F);
        guiGraphics.blit(texture, 0, 0, 0.0F, 0.0F, 256, 512, 256, 512);
        guiGraphics.pose().popPose();
    }

    /**
     * Fraction of the 580 ms flip elapsed, clamped to 0..1; 0 when no flip runs. Example: 290 ms
     * in gives 0.5.
     */
    private float flipProgress(int slotIndex, long nowMillis) {
        if (this.flipStartMillis[slotIndex] <= 0L) {
            return 0.0F;
        }
        return Mth.clamp((nowMillis - this.flipStartMillis[slotIndex]) / (float) FLIP_DURATION_MS, 0.0F, 1.0F);
    }

    /**
     * Smootherstep 6t^5 - 15t^4 + 10t^3: starts and ends with zero speed and acceleration, and
     * maps 0.5 to 0.5.
     */
    private float smootherStep(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * clamped * (clamped * (clamped * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * True when any slot has a flip running.
     */
    private boolean hasActiveFlip() {
        for (long value : this.flipStartMillis) {
            if (value > 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every flip to its end at once, applying the midpoint first where it has not happened,
     * so the board holds each slot's final state.
     */
    private void settleActiveFlips() {
        for (int slotIndex = 0; slotIndex < CARD_COUNT; slotIndex++) {
            if (this.flipStartMillis[slotIndex] > 0L) {
                if (!this.flipApplied[slotIndex]) {
                    applyFlipMidpoint(slotIndex);
                }
                finishFlip(slotIndex);
            }
        }
    }

    /**
     * Starts a reveal flip that will write definition, tier and deadline at its midpoint; it also
     * clears any running content fade so the fade starts only after the flip.
     */
    private void startFlip(int slotIndex, int tier, TaskDefinition definition, long deadlineGameTime) {
        this.flipStartMillis[slotIndex] = Util.getMillis();
        this.flipPendingTier[slotIndex] = tier;
        this.flipPendingDeadlineGameTime[slotIndex] = deadlineGameTime;
        this.flipPendingDefinition[slotIndex] = definition;
        this.flipTargets[slotIndex] = FlipTarget.FACE_UP;
        this.flipPenaltyUntil[slotIndex] = 0L;
        this.flipApplied[slotIndex] = false;
        this.contentFadeStartMillis[slotIndex] = 0L;
    }

    /**
     * Starts an accept flip; the midpoint only switches the slot to in-progress, so no pending
     * values are needed.
     */
    private void startInProgressFlip(int slotIndex) {
        this.flipStartMillis[slotIndex] = Util.getMillis();
        this.flipTargets[slotIndex] = FlipTarget.IN_PROGRESS;
        this.flipPendingTier[slotIndex] = 0;
        this.flipPendingDeadlineGameTime[slotIndex] = 0L;
        this.flipPendingDefinition[slotIndex] = null;
        this.flipPenaltyUntil[slotIndex] = 0L;
        this.flipApplied[slotIndex] = false;
        this.contentFadeStartMillis[slotIndex] = 0L;
    }

    /**
     * Starts a flip into penalty; the end time is held in flipPenaltyUntil until the midpoint.
     */
    private void startPenaltyFlip(int slotIndex, long penaltyUntilEpochMillis) {
        this.flipStartMillis[slotIndex] = Util.getMillis();
        this.flipPendingTier[slotIndex] = 0;
        this.flipPendingDeadlineGameTime[slotIndex] = 0L;
        this.flipPendingDefinition[slotIndex] = null;
        this.flipTargets[slotIndex] = FlipTarget.PENALTY;
        this.flipPenaltyUntil[slotIndex] = penaltyUntilEpochMillis;
        this.flipApplied[slotIndex] = false;
        this.contentFadeStartMillis[slotIndex] = 0L;
    }

    /**
     * Same as the penalty flip but ending in cooldown; it has package access, so other classes in
     * this package can start it.
     */
    void startCooldownFlip(int slotIndex, long cooldownUntilEpochMillis) {
        this.flipStartMillis[slotIndex] = Util.getMillis();
        this.flipPendingTier[slotIndex] = 0;
        this.flipPendingDeadlineGameTime[slotIndex] = 0L;
        this.flipPendingDefinition[slotIndex] = null;
        this.flipTargets[slotIndex] = FlipTarget.COOLDOWN;
        this.flipPenaltyUntil[slotIndex] = cooldownUntilEpochMillis;
        this.flipApplied[slotIndex] = false;
        this.contentFadeStartMillis[slotIndex] = 0L;
    }

    /**
     * Applies a flip's target state to the live slot at its halfway point and marks it applied.
     */
    private void applyFlipMidpoint(int slotIndex) {
        TaskSlotRuntime runtime = this.board.slot(slotIndex);
        FlipTarget target = this.flipTargets[slotIndex];
        // Locked targets clear the slot to face-down first, then set the lock state and its end
        // time.
        if (target == FlipTarget.PENALTY || target == FlipTarget.COOLDOWN) {
            runtime.resetToFaceDown();
            runtime.setState(target == FlipTarget.PENALTY ? TaskSlotState.PENALTY : TaskSlotState.COOLDOWN);
            runtime.setPenaltyUntilEpochMillis(this.flipPenaltyUntil[slotIndex]);
            this.flipApplied[slotIndex] = true;
            return;
        }
        // The accept case only changes state; its fields were copied when the flip started.
        if (target == FlipTarget.IN_PROGRESS) {
            runtime.setState(TaskSlotState.IN_PROGRESS);
            this.flipApplied[slotIndex] = true;
            return;
        }
        // Without a saved definition the reveal applies nothing and flipApplied stays false;
        // finishFlip still ends the flip when progress reaches 1.
        TaskDefinition definition = this.flipPendingDefinition[slotIndex];
        if (definition == null) {
            return;
        }
        runtime.setDefinition(definition);
        runtime.setLastTaskId(definition.id());
        runtime.setOpenedTier(this.flipPendingTier[slotIndex]);
        runtime.setDeadlineGameTime(this.flipPendingDeadlineGameTime[slotIndex]);
        runtime.setState(TaskSlotState.FACE_UP);
        this.flipApplied[slotIndex] = true;
    }

    /**
     * Clears every flip field for the slot, starts the content fade when the slot ended face-up or
     * in progress, and persists the board.
     */
    private void finishFlip(int slotIndex) {
        this.flipStartMillis[slotIndex] = 0L;
        this.flipPendingTier[slotIndex] = 0;
        this.flipPendingDeadlineGameTime[slotIndex] = 0L;
        this.flipPendingDefinition[slotIndex] = null;
        this.flipPenaltyUntil[slotIndex] = 0L;
        this.flipApplied[slotIndex] = false;
        this.flipTargets[slotIndex] = null;
        // Locked states skip the fade since their contents are drawn without it.
        TaskSlotState state = this.board.slot(slotIndex).state();
        if (state == TaskSlotState.FACE_UP || state == TaskSlotState.IN_PROGRESS) {
            this.contentFadeStartMillis[slotIndex] = Util.getMillis();
        }
        // Called at the end of every flip, including those finished by settleActiveFlips when
        // closing.
        ClientHooks.persistBoard();
    }

    /**
     * Clears the pending tier, which closes the dialog, and requests the open; directed slots send
     * their chosen source id and others an empty string. The reveal comes back through
     * applyServerBoardState.
     */
    private void confirmOpen(int slotIndex, int tier) {
        this.pendingTier[slotIndex] = 0;
        ClientHooks.requestOpenSlot(slotIndex, tier, isDirectedSlot(slotIndex) ? currentDirectedSource(slotIndex).id() : "");
    }

    /**
     * Cost for opening this slot at this tier, from the synced config.
     */
    private OpenCostConfig.OpenCostEntry openCostForSlot(int slotIndex, int tier) {
        return ClientSyncedConfig.openCostForSlot(slotIndex, tier);
    }

    /**
     * Only sends the request; the local slot is left unchanged until the updated board arrives.
     */
    private void acceptTask(int slotIndex, TaskSlotRuntime runtime) {
        ClientHooks.requestAcceptTask(slotIndex);
    }

    private boolean hasGuaranteeVoucher(Player player) {
        return hasEnough(player, ModItems.GUARANTEE_VOUCHER.get(), 1);
    }

    private boolean canPayAcceptCost(Player player, TaskDefinition definition) {
        TaskCost primary = definition.primaryAcceptCost();
        TaskCost extra = definition.extraAcceptCost();
        return hasEnough(player, primary) && hasEnough(player, extra);
    }

    private void payAcceptCost(Player player, TaskDefinition definition) {
        consume(player, definition.primaryAcceptCost());
        consume(player, definition.extraAcceptCost());
    }

    private boolean hasEnough(Player player, TaskCost cost) {
        if (cost == null) {
            return true;
        }
        ResourceLocation id = ResourceLocation.tryParse(cost.itemId());
        if (id == null) {
            return false;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) {
            return false;
        }
        return hasEnough(player, item, cost.count());
    }

    private void consume(Player player, TaskCost cost) {
        if (cost == null) {
            return;
        }
        ResourceLocation id = ResourceLocation.tryParse(cost.itemId());
        if (id == null) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) {
            return;
        }
        consume(player, item, cost.count());
    }

    private boolean hasEnough(Player player, Item item, int requiredCount) {
        int found = 0;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item)) {
                found += stack.getCount();
                if (found >= requiredCount) {
                    return true;
                }
            }
        }
        return false;
    }

    private void consume(Player player, Item item, int count) {
        int remaining = count;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(item)) {
                continue;
            }
            int consume = Math.min(remaining, stack.getCount());
            stack.shrink(consume);
            remaining -= consume;
        }
        inventory.setChanged();
    }

    /**
     * Only sends the abandon request; any change to the slot arrives with the next board state.
     */
    private void executeAbandon(int slotIndex, TaskSlotRuntime runtime) {
        ClientHooks.requestAbandonTask(slotIndex);
    }
    private void applyTimedLockState(int slotIndex, TaskSlotRuntime runtime, TaskSlotState state, long untilEpochMillis) {
        runtime.resetToFaceDown();
        runtime.setState(state);
        runtime.setPenaltyUntilEpochMillis(untilEpochMillis);
        this.flipStartMillis[slotIndex] = 0L;
        this.flipPendingTier[slotIndex] = 0;
        this.flipPendingDefinition[slotIndex] = null;
        this.flipPenaltyUntil[slotIndex] = 0L;
        this.flipApplied[slotIndex] = false;
        this.flipTargets[slotIndex] = null;
        this.contentFadeStartMillis[slotIndex] = 0L;
        this.pendingTier[slotIndex] = 0;
    }

    /**
     * Zeroes every pending tier but keepSlot's, so at most one card shows its confirm dialog.
     */
    private void clearPendingExcept(int keepSlot) {
        for (int i = 0; i < this.pendingTier.length; i++) {
            if (i != keepSlot) {
                this.pendingTier[i] = 0;
            }
        }
    }

    /**
     * Game time in ticks, or 0 when no level is loaded, which makes remaining-time values equal
     * the stored deadlines.
     */
    private long currentGameTime() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return 0L;
        }
        return minecraft.level.getGameTime();
    }

    /**
     * Shows a message for 50 ticks, 2.5 seconds at 20 ticks per second.
     */
    private void setFeedback(Component component) {
        this.feedback = component;
        this.feedbackTicks = 50;
    }

    /**
     * Sounds play through the UI channel, so they are not positioned in the world; without a
     * minecraft instance nothing plays.
     */
    private void playUiSound(SoundEvent sound, float volume, float pitch) {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, volume, pitch));
        }
    }

    /**
     * Overload for registry holders; it unwraps the holder and plays the same way.
     */
    private void playUiSound(Holder.Reference<SoundEvent> sound, float volume, float pitch) {
        playUiSound(sound.value(), volume, pitch);
    }

    /**
     * Sets boardScale and the canvas size from the window's GUI scale and the screen size in GUI
     * units.
     */
    private void updateBoardViewport() {
        double actualGuiScale = 1.0;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.getWindow() != null) {
            actualGuiScale = Math.max(1.0, minecraft.getWindow().getGuiScale());
        }

        // Example: at GUI scale 2 the base scale is 3 / 2 = 1.5; at GUI scale 6 it is 0.5.
        float baseScale = Mth.clamp((float) (BOARD_TARGET_GUI_SCALE / actualGuiScale), 0.35F, BOARD_TARGET_GUI_SCALE);
        // Scales at which the minimum canvas exactly fills the screen; for a 960 by 540 screen
        // they are 1.5 and 1.2857.
        float widthFitScale = this.width / MIN_BOARD_CANVAS_WIDTH;
        float heightFitScale = this.height / MIN_BOARD_CANVAS_HEIGHT;
        // The smallest of the three wins, so a short screen lowers the scale: 1.5, 1.5 and 1.2857
        // give 1.2857.
        this.boardScale = Mth.clamp(Math.min(baseScale, Math.min(widthFitScale, heightFitScale)), 0.35F, BOARD_TARGET_GUI_SCALE);
        // That example gives a canvas of round(960 / 1.2857) = 747 by 420 units; the max keeps
        // both at least 1.
        this.boardCanvasWidth = Math.max(1, Math.round(this.width / this.boardScale));
        this.boardCanvasHeight = Math.max(1, Math.round(this.height / this.boardScale));
    }

    /**
     * Screen-to-canvas conversion, the inverse of the scale applied in render.
     */
    private double toBoardMouseX(double mouseX) {
        return mouseX / this.boardScale;
    }

    private double toBoardMouseY(double mouseY) {
        return mouseY / this.boardScale;
    }

    /**
     * Sizes five cards with a 2.55 height-to-width ratio, centres the row on the canvas and places
     * the backdrop and heart rects; button rects are left for the draw helpers to fill in.
     */
    private CardLayout calculateLayout() {
        CardLayout result = CardLayout.empty();
        // For a 747 by 420 canvas: side margin max(20, 31) = 31, top and bottom margin max(12, 23)
        // = 23, gap max(10, 7) = 10.
        int sideMargin = Math.max(20, this.boardCanvasWidth / 24);
        int topBottomMargin = Math.max(12, this.boardCanvasHeight / 18);
        int gap = Math.max(10, this.boardCanvasWidth / 100);
        float ratio = 2.55F;

        int availableWidth = this.boardCanvasWidth - sideMargin * 2;
        int maxCardHeight = this.boardCanvasHeight - topBottomMargin * 2;
        // Cards aim for 82 percent of the canvas height but at least 260, capped by the margins;
        // here min(374, 344) = 344.
        int preferredCardHeight = Math.min(maxCardHeight, Math.max(260, (int) (this.boardCanvasHeight * 0.82F)));
        int cardHeight = preferredCardHeight;
        int cardWidth = Math.max(90, Mth.floor(cardHeight / ratio));
        int totalWidth = cardWidth * CARD_COUNT + gap * (CARD_COUNT - 1);
        // If five cards of that height are too wide, width is set by the available width and
        // height follows the ratio: 134 gives a 710 row, wider than 685, so width becomes 129 and
        // height floor(328.95) = 328.
        if (totalWidth > availableWidth) {
            cardWidth = (availableWidth - gap * (CARD_COUNT - 1)) / CARD_COUNT;
            cardHeight = Mth.floor(cardWidth * ratio);
        }

        // The row is centred: (747 - 685) / 2 = 31 from the left and (420 - 328) / 2 = 46 from the
        // top.
        int startX = (this.boardCanvasWidth - (cardWidth * CARD_COUNT + gap * (CARD_COUNT - 1))) / 2;
        int startY = (this.boardCanvasHeight - cardHeight) / 2;
        // Backdrop padding is at least 18 units: here 21 across and 41 down.
        int boardPaddingX = Math.max(18, cardWidth / 6);
        int boardPaddingY = Math.max(18, cardHeight / 8);
        // The backdrop stays 10 units from the top-left and fits within the canvas less 20; the
        // example yields x 10, y 10, 727 by 400, its height capped from 410.
        result.boardBackdrop = new Rect(
                Math.max(10, startX - boardPaddingX),
                Math.max(10, startY - boardPaddingY),
                Math.min(boardCanvasWidth - 20, cardWidth * CARD_COUNT + gap * (CARD_COUNT - 1) + boardPaddingX * 2),
                Math.min(boardCanvasHeight - 20, cardHeight + boardPaddingY * 2)
        );

        for (int i = 0; i < CARD_COUNT; i++) {
            int x = startX + i * (cardWidth + gap);
            int y = startY;
            Rect cardRect = new Rect(x, y, cardWidth, cardHeight);
            result.cards[i] = cardRect;

            // Heart size is held at 28 to 30 regardless of card width; a 129-wide card gives 30, a
            // gap of 10 and a 110-wide row starting 9 units in.
            int heartSize = Math.min(30, Math.max(28, cardWidth / 3));
            int heartGap = Math.max(5, heartSize / 3);
            int totalHeartWidth = heartSize * 3 + heartGap * 2;
            int heartStartX = x + (cardWidth - totalHeartWidth) / 2;
            int heartY = y + 6;
            for (int heartIndex = 0; heartIndex < 3; heartIndex++) {
                result.hearts[i][heartIndex] = new Rect(heartStartX + heartIndex * (heartSize + heartGap), heartY, heartSize, heartSize);
            }
        }
        return result;
    }

    /**
     * Axis-aligned rectangle in canvas units, built from origin and size.
     */
    private record Rect(int x, int y, int width, int height) {
        /**
         * Half-open test: the right and bottom edges are outside, so touching rects never both
         * claim a point.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
        }

        int right() {
            return this.x + this.width;
        }

        int bottom() {
            return this.y + this.height;
        }

        /**
         * Integer division, so odd widths centre half a unit to the left.
         */
        int centerX() {
            return this.x + this.width / 2;
        }
    }

    /**
     * Hit and draw rects for one frame; render replaces it each frame, and mouseClicked reads the
     * last one.
     */
    private static final class CardLayout {
        private final Rect[] cards = new Rect[CARD_COUNT];
        private final Rect[][] hearts = new Rect[CARD_COUNT][3];
        private final Rect[] confirmButtons = new Rect[CARD_COUNT];
        private final Rect[] waitButtons = new Rect[CARD_COUNT];
        private final Rect[] acceptButtons = new Rect[CARD_COUNT];
        private final Rect[] abandonButtons = new Rect[CARD_COUNT];
        private final Rect[] abandonDialogs = new Rect[CARD_COUNT];
        private final Rect[] abandonConfirmYesButtons = new Rect[CARD_COUNT];
        private final Rect[] abandonConfirmNoButtons = new Rect[CARD_COUNT];
        private final Rect[] sourceButtons = new Rect[CARD_COUNT];
        private final Rect[] directedLeftButtons = new Rect[CARD_COUNT];
        private final Rect[] directedRightButtons = new Rect[CARD_COUNT];
        /**
         * Null only before the first render, since calculateLayout always sets it.
         */
        private Rect boardBackdrop;

        private static CardLayout empty() {
            return new CardLayout();
        }
    }

    /**
     * State a slot takes at a flip's midpoint; it also picks which card face is shown during each
     * half of the turn.
     */
    private enum FlipTarget {
        FACE_UP,
        IN_PROGRESS,
        PENALTY,
        COOLDOWN
    }

}
