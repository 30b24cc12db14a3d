/*
 * Client-side glue for the commission system: it registers key mappings, the /tc client command
 * and the tracker HUD layer, turns screen actions into payloads sent to the server, and applies
 * the server's replies to screens. One shared PlayerTaskBoard is handed by reference to the board
 * and reward screens and to the HUD; the handlers refresh it in place from NBT rather than
 * replacing it. The board is saved and loaded per session under a signature string that is checked
 * every client tick, so each world or server keeps its own board. Several flows span two steps: a
 * request is sent first and the reply handler later fills or opens the screen, and the editor's
 * return screen is kept in a field between the two.
 */
package com.gartafen.tidalcommission.client;

import com.gartafen.tidalcommission.client.screen.CommissionCodexScreen;
import com.gartafen.tidalcommission.client.screen.CommissionConfigScreen;
import com.gartafen.tidalcommission.client.screen.CommissionTrackerHud;
import com.gartafen.tidalcommission.client.screen.PlayerCommissionManageScreen;
import com.gartafen.tidalcommission.client.screen.PlayerTaskLineScreen;
import com.gartafen.tidalcommission.client.screen.RewardChoiceScreen;
import com.gartafen.tidalcommission.client.screen.TaskConfigEditorScreen;
import com.gartafen.tidalcommission.client.screen.TaskConfigManagerScreen;
import com.gartafen.tidalcommission.client.screen.TidalCommissionDetailScreen;
import com.gartafen.tidalcommission.client.screen.TidalCommissionScreen;
import com.gartafen.tidalcommission.network.AbandonTaskPayload;
import com.gartafen.tidalcommission.network.AcceptTaskPayload;
import com.gartafen.tidalcommission.network.BoardRequestPayload;
import com.gartafen.tidalcommission.network.BoardStatePayload;
import com.gartafen.tidalcommission.network.CancelPlayerCommissionPayload;
import com.gartafen.tidalcommission.network.ClaimCommissionCodexMilestonePayload;
import com.gartafen.tidalcommission.network.ClaimRewardChoicePayload;
import com.gartafen.tidalcommission.network.CommissionCodexRequestPayload;
import com.gartafen.tidalcommission.network.CommissionCodexStatePayload;
import com.gartafen.tidalcommission.network.CommissionCompletedPayload;
import com.gartafen.tidalcommission.network.CommissionOfferAvailablePayload;
import com.gartafen.tidalcommission.network.ConfigSettingsRequestPayload;
import com.gartafen.tidalcommission.network.ConfigSettingsStatePayload;
import com.gartafen.tidalcommission.network.CopyConfigTaskPayload;
import com.gartafen.tidalcommission.network.CreatePlayerCommissionPayload;
import com.gartafen.tidalcommission.network.DebugResetBoardPayload;
import com.gartafen.tidalcommission.network.DeleteConfigTaskPayload;
import com.gartafen.tidalcommission.network.DeleteSourceConfigPayload;
import com.gartafen.tidalcommission.network.DeleteTaskLinePayload;
import com.gartafen.tidalcommission.network.EditConfigTaskPayload;
import com.gartafen.tidalcommission.network.OpenSlotPayload;
import com.gartafen.tidalcommission.network.PlayerCommissionListPayload;
import com.gartafen.tidalcommission.network.PlayerCommissionListRequestPayload;
import com.gartafen.tidalcommission.network.SaveConfigTaskPayload;
import com.gartafen.tidalcommission.network.SaveSourceConfigPayload;
import com.gartafen.tidalcommission.network.SaveTaskLinePayload;
import com.gartafen.tidalcommission.network.SubmitTaskPayload;
import com.gartafen.tidalcommission.network.SubmitTaskResultPayload;
import com.gartafen.tidalcommission.network.TaskLineRequestPayload;
import com.gartafen.tidalcommission.network.TaskLineStatePayload;
import com.gartafen.tidalcommission.network.TestConfigTaskPayload;
import com.gartafen.tidalcommission.registry.ModItems;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.gartafen.tidalcommission.task.runtime.TaskBoardNbt;
import com.gartafen.tidalcommission.task.runtime.TaskSlotRuntime;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class ClientHooks {
    /**
     * Default R. Read in onClientTick, where it toggles the board screen, and in
     * matchesOpenBoardKey for callers that only have raw key and scan codes. None of the three
     * mappings does anything until onRegisterKeyMappings has registered it.
     */
    private static final KeyMapping OPEN_BOARD_KEY = new KeyMapping(
            "key.tidalcommission.open_board",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            "key.categories.tidalcommission"
    );
    /**
     * Default J. Its presses cycle the expanded task in the tracker HUD, but only while no screen
     * is open.
     */
    private static final KeyMapping CYCLE_TRACKED_TASK_KEY = new KeyMapping(
            "key.tidalcommission.cycle_tracked_task",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.tidalcommission"
    );
    /**
     * Default H. Its presses show or hide the tracker HUD and report the new state on the action
     * bar, again only with no screen open.
     */
    private static final KeyMapping TOGGLE_TRACKER_HUD_KEY = new KeyMapping(
            "key.tidalcommission.toggle_tracker_hud",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.tidalcommission"
    );
    /**
     * Id of the HUD layer that onRegisterGuiLayers places above the vanilla boss overlay.
     */
    private static final ResourceLocation TRACKER_HUD_LAYER = ResourceLocation.fromNamespaceAndPath(
            "tidalcommission",
            "commission_tracker"
    );

    /**
     * The one client board. Screens and the HUD keep a reference to it, so handlers refresh it
     * with TaskBoardNbt.read instead of assigning a new board. It is also what BoardPersistence
     * saves on logout and loads on a session change.
     */
    private static final PlayerTaskBoard BOARD = new PlayerTaskBoard();
    /**
     * Flipped by /tc debug and exposed only through isDebugMode.
     */
    private static boolean debugMode;
    /**
     * Set by the /tc config command and cleared on the next client tick, which is where the
     * settings screen is actually opened.
     */
    private static boolean openConfigRequested;
    /**
     * Parent for the next task editor screen. editConfigTask sets it before sending its request,
     * and openTaskEditorScreen reads and clears it when the server's editor data arrives.
     */
    private static Screen taskEditorReturnScreen;
    /**
     * Signature BOARD was loaded under and will be saved under. "menu" means no world is loaded;
     * syncWorldSession compares it against the current signature on every tick.
     */
    private static String lastSessionSignature = "menu";
    /**
     * Counts ticks while the board screen is open and triggers a board request at 40, about every
     * two seconds at 20 ticks per second. It is not reset when the screen closes, so after
     * reopening the first refresh can come sooner.
     */
    private static int boardRefreshTicks;

    private ClientHooks() {
    }

    /**
     * Syncs the session first so BOARD holds this session's saved state before the screen reads
     * it. The fresh state from requestBoardState arrives later through handleBoardState.
     */
    public static void openCommissionScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            syncWorldSession(minecraft);
            requestBoardState();
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F, 0.95F));
            minecraft.setScreen(new TidalCommissionScreen(BOARD));
        }
    }

    public static void openCommissionCodexScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        // The screen opens with an empty tag and message. The reply in handleCommissionCodexState
        // then updates this same screen instead of opening a new one.
        PacketDistributor.sendToServer(new CommissionCodexRequestPayload(0));
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F, 0.95F));
        minecraft.setScreen(new CommissionCodexScreen(new CompoundTag(), Component.empty()));
    }

    public static void openTaskEditorScreen(CompoundTag data) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // The field is cleared before opening, so a later editor reply without a stored parent
            // gets null rather than this screen.
            Screen returnScreen = taskEditorReturnScreen;
            taskEditorReturnScreen = null;
            minecraft.setScreen(new TaskConfigEditorScreen(data, returnScreen));
        }
    }

    public static void openTaskManagerScreen(CompoundTag data) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // The source list goes into the synced config before the manager screen is built.
            ClientSyncedConfig.applySourceList(data);
            minecraft.setScreen(new TaskConfigManagerScreen(data));
        }
    }

    /**
     * Stores the server settings in ClientSyncedConfig, then refreshes an open settings screen or
     * opens a new one with no parent. A null or blank message key gives an empty message.
     */
    public static void handleConfigSettingsState(ConfigSettingsStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        ClientSyncedConfig.apply(payload.data());
        Component message = payload.messageKey() == null || payload.messageKey().isBlank()
                ? Component.empty()
                : Component.translatable(payload.messageKey());
        if (minecraft.screen instanceof CommissionConfigScreen settingsScreen) {
            settingsScreen.updateServerSettings(payload.data(), message);
            return;
        }

        minecraft.setScreen(new CommissionConfigScreen(null, payload.data(), message));
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Only sends the debug reset. The local BOARD changes when the server answers with a board
     * state.
     */
    public static void resetBoardToFaceDown() {
        PacketDistributor.sendToServer(new DebugResetBoardPayload(0));
    }

    /**
     * Only asks the server for the board state; the board changes when handleBoardState receives
     * the reply.
     */
    public static void useDispatchToken(ItemStack stack, Player player) {
        requestBoardState();
    }

    /**
     * The outcome comes back as a SubmitTaskResultPayload, handled in handleSubmitResult.
     */
    public static void submitTaskToServer(int slotIndex, String taskId, int openedTier) {
        PacketDistributor.sendToServer(new SubmitTaskPayload(slotIndex, taskId, openedTier));
    }

    public static void requestOpenSlot(int slotIndex, int tier, String sourceId) {
        // A null source id is sent as an empty string, as are the null names and ids in the
        // senders below.
        PacketDistributor.sendToServer(new OpenSlotPayload(slotIndex, tier, sourceId == null ? "" : sourceId));
    }

    public static void requestAcceptTask(int slotIndex) {
        PacketDistributor.sendToServer(new AcceptTaskPayload(slotIndex));
    }

    public static void requestAbandonTask(int slotIndex) {
        PacketDistributor.sendToServer(new AbandonTaskPayload(slotIndex));
    }

    /**
     * Tracking lives only on the client and is resolved against the shared BOARD.
     */
    public static CommissionTrackerHud.ToggleResult toggleTrackedTask(int slotIndex) {
        return CommissionTrackerHud.toggleTracking(BOARD, slotIndex);
    }

    public static boolean isTaskTracked(int slotIndex) {
        return CommissionTrackerHud.isTracked(slotIndex);
    }

    public static void requestBoardState() {
        PacketDistributor.sendToServer(new BoardRequestPayload(0));
    }

    /**
     * This and the next three senders forward the caller's tag unchanged in their payload.
     */
    public static void createPlayerCommission(CompoundTag data) {
        PacketDistributor.sendToServer(new CreatePlayerCommissionPayload(data));
    }

    public static void saveConfigTask(CompoundTag data) {
        PacketDistributor.sendToServer(new SaveConfigTaskPayload(data));
    }

    public static void saveSourceConfig(CompoundTag data) {
        PacketDistributor.sendToServer(new SaveSourceConfigPayload(data));
    }

    public static void saveTaskLine(CompoundTag data) {
        PacketDistributor.sendToServer(new SaveTaskLinePayload(data));
    }

    public static void deleteTaskLine(String fileName) {
        PacketDistributor.sendToServer(new DeleteTaskLinePayload(fileName == null ? "" : fileName));
    }

    /**
     * The reply is handled by handleTaskLineState.
     */
    public static void requestTaskLines() {
        PacketDistributor.sendToServer(new TaskLineRequestPayload(0));
    }

    public static void handleTaskLineState(TaskLineStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // The screen that is open when the reply arrives becomes the parent of the task line
            // screen.
            minecraft.setScreen(new PlayerTaskLineScreen(minecraft.screen, payload.data()));
        }
    }

    public static void deleteSourceConfig(String sourceId) {
        PacketDistributor.sendToServer(new DeleteSourceConfigPayload(sourceId == null ? "" : sourceId));
    }

    public static void deleteConfigTask(String fileName) {
        PacketDistributor.sendToServer(new DeleteConfigTaskPayload(fileName == null ? "" : fileName));
    }

    /**
     * Stores null as the return screen, which overwrites any parent left over from an earlier
     * call.
     */
    public static void editConfigTask(String fileName) {
        editConfigTask(fileName, null);
    }

    public static void editConfigTask(String fileName, Screen returnScreen) {
        // The parent is stored before the request goes out, so it is already in place when
        // openTaskEditorScreen runs on the reply.
        taskEditorReturnScreen = returnScreen;
        PacketDistributor.sendToServer(new EditConfigTaskPayload(fileName == null ? "" : fileName));
    }

    public static void copyConfigTask(String fileName) {
        PacketDistributor.sendToServer(new CopyConfigTaskPayload(fileName == null ? "" : fileName));
    }

    public static void testConfigTask(String fileName) {
        PacketDistributor.sendToServer(new TestConfigTaskPayload(fileName == null ? "" : fileName));
    }

    public static void requestPlayerCommissionList() {
        PacketDistributor.sendToServer(new PlayerCommissionListRequestPayload(0));
    }

    public static void cancelPlayerCommission(String id) {
        PacketDistributor.sendToServer(new CancelPlayerCommissionPayload(id == null ? "" : id));
    }

    public static void claimCommissionCodexMilestone(int completed) {
        PacketDistributor.sendToServer(new ClaimCommissionCodexMilestonePayload(completed));
    }

    /**
     * Packs the claim into a tag with an int "slot" and an int array "choices"; null choices
     * become an empty array. For example, slot 2 with choices {0, 1} gives slot=2 and choices=[0,
     * 1].
     */
    public static void claimRewardChoice(int slotIndex, int[] choices) {
        CompoundTag data = new CompoundTag();
        data.putInt("slot", slotIndex);
        data.putIntArray("choices", choices == null ? new int[0] : choices);
        PacketDistributor.sendToServer(new ClaimRewardChoicePayload(data));
    }

    /**
     * Updates an open codex screen in place, which is the path taken after
     * openCommissionCodexScreen. Otherwise it opens a new codex screen with the received data.
     */
    public static void handleCommissionCodexState(CommissionCodexStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        Component message = payload.messageKey() == null || payload.messageKey().isBlank()
                ? Component.empty()
                : Component.translatable(payload.messageKey());
        if (minecraft.screen instanceof CommissionCodexScreen screen) {
            screen.update(payload.data(), message);
            return;
        }

        minecraft.setScreen(new CommissionCodexScreen(payload.data(), message));
    }

    /**
     * Shows a toast only when the client UI setting for completion toasts is on; the offer handler
     * below uses its own setting.
     */
    public static void handleCommissionCompleted(CommissionCompletedPayload payload) {
        if (ClientUiSettings.completionToasts()) {
            CommissionCompletedToast.show(payload.briefDescription());
        }
    }

    public static void handleCommissionOfferAvailable(CommissionOfferAvailablePayload payload) {
        if (ClientUiSettings.offerToasts()) {
            CommissionCompletedToast.showOfferAvailable(payload.briefDescription());
        }
    }

    /**
     * The list data is used only by an open manage screen. With any other screen, only a non-blank
     * message is shown on the action bar.
     */
    public static void handlePlayerCommissionList(PlayerCommissionListPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        Component message = payload.messageKey() == null || payload.messageKey().isBlank()
                ? Component.empty()
                : Component.translatable(payload.messageKey());
        if (minecraft.screen instanceof PlayerCommissionManageScreen manageScreen) {
            manageScreen.update(payload.data(), message);
        } else if (minecraft.player != null && !message.getString().isBlank()) {
            minecraft.player.displayClientMessage(message, true);
        }
    }

    /**
     * Decodes the board into a separate board first, so each branch can decide on the new state
     * before BOARD is touched. The HUD is synced from that decoded board, and the branch is then
     * chosen by the type of the open screen.
     */
    public static void handleBoardState(BoardStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        ClientSyncedConfig.apply(payload.config());
        PlayerTaskBoard incoming = new PlayerTaskBoard();
        TaskBoardNbt.read(payload.board(), incoming);
        CommissionTrackerHud.sync(incoming);
        // For the open_success key, messageFromPayload shows a numeric tier argument as the tier's
        // translated name.
        Component message = messageFromPayload(payload.messageKey(), payload.messageArg());
        if (minecraft.screen instanceof TidalCommissionDetailScreen detailScreen) {
            // The slot at the detail screen's index, as it is in the new state.
            TaskSlotRuntime slot = incoming.slot(detailScreen.slotIndex());
            // Once the slot awaits a reward and still has a definition, BOARD is refreshed and the
            // reward choice screen for that slot replaces the detail screen.
            if (slot.state() == TaskSlotState.REWARD_PENDING && slot.definition() != null) {
                TaskBoardNbt.read(payload.board(), BOARD);
                minecraft.setScreen(new RewardChoiceScreen(BOARD, detailScreen.slotIndex()));
                return;
            }
            // Rejection keys leave the detail screen open and pass it the message, after BOARD is
            // refreshed.
            if (isDetailRejection(payload.messageKey())) {
                TaskBoardNbt.read(payload.board(), BOARD);
                detailScreen.onSubmitRejected(message);
                return;
            }
            // Holds only when the key is non-null and not blank.
            boolean hasMessage = payload.messageKey() != null && !payload.messageKey().isBlank();
            // Any other message, an incoming slot no longer in progress, or a detail screen that
            // reports it cannot stay open, returns to the board screen, which receives the incoming
            // state and message. Otherwise the detail screen stays, and only BOARD is refreshed.
            if (hasMessage || slot.state() != TaskSlotState.IN_PROGRESS || !detailScreen.canStayOpen()) {
                // The new board screen is built on BOARD, then receives the decoded state and
                // message through applyServerBoardState; BOARD itself is not read from the payload
                // here.
                TidalCommissionScreen boardScreen = new TidalCommissionScreen(BOARD);
                minecraft.setScreen(boardScreen);
                boardScreen.applyServerBoardState(incoming, message, payload.messageKey());
            } else {
                TaskBoardNbt.read(payload.board(), BOARD);
            }
            return;
        }
        // BOARD is refreshed before the pending check, so the test uses the new state. If the slot
        // no longer awaits a reward, the board screen takes over; if it still does, only a
        // non-blank message is shown.
        if (minecraft.screen instanceof RewardChoiceScreen rewardScreen) {
            TaskBoardNbt.read(payload.board(), BOARD);
            boolean pending = BOARD.slot(rewardScreen.slotIndex()).state() == TaskSlotState.REWARD_PENDING;
            if (!pending) {
                TidalCommissionScreen boardScreen = new TidalCommissionScreen(BOARD);
                minecraft.setScreen(boardScreen);
                boardScreen.applyServerBoardState(incoming, message, payload.messageKey());
            } else if (minecraft.player != null && !message.getString().isBlank()) {
                minecraft.player.displayClientMessage(message, true);
            }
            return;
        }
        // An open board screen applies the new state itself. With any other screen, or none, BOARD
        // is updated quietly and a message appears only when the key is set.
        if (minecraft.screen instanceof TidalCommissionScreen boardScreen) {
            boardScreen.applyServerBoardState(incoming, message, payload.messageKey());
        } else {
            TaskBoardNbt.read(payload.board(), BOARD);
            if (minecraft.player != null && payload.messageKey() != null && !payload.messageKey().isBlank()) {
                minecraft.player.displayClientMessage(message, true);
            }
        }
    }

    /**
     * Needs a player, since rejections are shown on the action bar. A success only triggers a
     * board request, and the reply in handleBoardState decides which screen comes next.
     */
    public static void handleSubmitResult(SubmitTaskResultPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }

        if (payload.success()) {
            requestBoardState();
            return;
        }

        Component message = Component.translatable(payload.messageKey());
        minecraft.player.displayClientMessage(message, true);
        // An open detail screen also receives the rejection message.
        if (minecraft.screen instanceof TidalCommissionDetailScreen detailScreen) {
            detailScreen.onSubmitRejected(message);
        }
    }

    /**
     * The board is saved before it is reset, so the saved copy is the live board and not a
     * face-down one. Setting the signature back to "menu" makes the next world load its own board
     * in syncWorldSession.
     */
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        persistBoard();
        BOARD.resetAllToFaceDown();
        CommissionTrackerHud.reset();
        lastSessionSignature = "menu";
    }

    /**
     * Saves under lastSessionSignature, the key of the session BOARD was loaded for, relative to
     * the game directory.
     */
    public static void persistBoard() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        BoardPersistence.save(minecraft.gameDirectory.toPath(), lastSessionSignature, BOARD);
    }

    /**
     * Builds three client commands. /tc config defers opening to the tick, /tc debug reset sends a
     * board reset, and /tc debug toggles debug mode, reports it in chat and resets the board when
     * turning it on.
     */
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(
            Commands.literal("tc")
                .then(Commands.literal("config")
                    .executes(context -> {
                        // Only the flag is set; onClientTick opens the settings screen and
                        // requests the settings on the next tick.
                        openConfigRequested = true;
                        return 1;
                    }))
                .then(Commands.literal("debug")
                        .then(Commands.literal("reset")
                                .executes(context -> {
                                    resetBoardToFaceDown();
                                    return 1;
                                }))
                        .executes(context -> {
                            debugMode = !debugMode;
                            Minecraft minecraft = Minecraft.getInstance();
                            if (minecraft.player != null) {
                                minecraft.player.displayClientMessage(
                                        Component.translatable(debugMode ? "command.tidalcommission.debug_on" : "command.tidalcommission.debug_off"),
                                        false
                                );
                            }

                            if (debugMode) {
                                resetBoardToFaceDown();
                            }

                            // The result is 1 after turning debug on and 0 after turning it off.
                            return debugMode ? 1 : 0;
                        }))
        );
    }

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_BOARD_KEY);
        event.register(CYCLE_TRACKED_TASK_KEY);
        event.register(TOGGLE_TRACKER_HUD_KEY);
    }

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // The layer renders from BOARD on each call, so it always shows the latest refreshed
        // state.
        event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, TRACKER_HUD_LAYER, (graphics, deltaTracker) ->
                CommissionTrackerHud.render(graphics, deltaTracker, BOARD)
        );
    }

    public static boolean matchesOpenBoardKey(int keyCode, int scanCode) {
        return OPEN_BOARD_KEY.matches(keyCode, scanCode);
    }

    /**
     * Does nothing until both a player and a level exist. The session check runs on every tick, so
     * a world or server switch is noticed even when the board is never opened.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            return;
        }

        syncWorldSession(minecraft);

        // The flag is cleared first, so the screen opens only once. The screen is opened before
        // the request, so handleConfigSettingsState finds it open and updates it.
        if (openConfigRequested) {
            openConfigRequested = false;
            minecraft.setScreen(new CommissionConfigScreen(null));
            PacketDistributor.sendToServer(new ConfigSettingsRequestPayload(0));
        }

        // Drains every queued press. Each press closes an open commission screen or, when the
        // hotkey is enabled and access allows, opens the board. Two presses in one tick open the
        // board, then close it again.
        while (OPEN_BOARD_KEY.consumeClick()) {
            if (isCommissionScreenOpen(minecraft)) {
                minecraft.setScreen(null);
            } else if (ClientSyncedConfig.hotkeyEnabled() && canOpenBoardFromHotkey(minecraft)) {
                openCommissionScreen();
            }
        }
        // Presses made while a screen is open are still consumed, but ignored.
        while (CYCLE_TRACKED_TASK_KEY.consumeClick()) {
            if (minecraft.screen == null) {
                CommissionTrackerHud.cycleExpanded(BOARD);
            }
        }
        while (TOGGLE_TRACKER_HUD_KEY.consumeClick()) {
            if (minecraft.screen == null) {
                boolean visible = CommissionTrackerHud.toggleVisible();
                minecraft.player.displayClientMessage(Component.translatable(
                        visible ? "hud.tidalcommission.shown" : "hud.tidalcommission.hidden"
                ), true);
            }
        }
        // The counter only advances while the board screen is open; see boardRefreshTicks.
        if (minecraft.screen instanceof TidalCommissionScreen && ++boardRefreshTicks >= 40) {
            boardRefreshTicks = 0;
            requestBoardState();
        }
    }

    /**
     * Any change of signature (menu, another world, another server) replaces the board with the
     * one saved for the new session (face down when none was saved) and clears the tracker, so
     * state from one session is never shown in another. Both openCommissionScreen and every client
     * tick call it.
     */
    private static void syncWorldSession(Minecraft minecraft) {
        String current = currentSessionSignature(minecraft);
        if (!current.equals(lastSessionSignature)) {
            BoardPersistence.load(minecraft.gameDirectory.toPath(), current, BOARD);
            CommissionTrackerHud.reset();
            lastSessionSignature = current;
        }
    }

    /**
     * Builds the session signature: "menu" with no level, "singleplayer:" plus the normalized
     * absolute world folder path, "multiplayer:" plus the server address, and "world" when neither
     * applies.
     */
    private static String currentSessionSignature(Minecraft minecraft) {
        if (minecraft.level == null) {
            return "menu";
        }
        if (minecraft.hasSingleplayerServer() && minecraft.getSingleplayerServer() != null) {
            Path root = minecraft.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            return "singleplayer:" + root;
        }
        if (minecraft.getCurrentServer() != null) {
            return "multiplayer:" + minecraft.getCurrentServer().ip;
        }
        return "world";
    }

    /**
     * The hotkey opens the board only when access is allowed and either no screen or a survival or
     * creative inventory screen is open.
     */
    private static boolean canOpenBoardFromHotkey(Minecraft minecraft) {
        return minecraft.player != null
                && canUseDirectAccess(minecraft.player)
                && (minecraft.screen == null
                || minecraft.screen instanceof InventoryScreen
                || minecraft.screen instanceof CreativeModeInventoryScreen);
    }

    /**
     * Screens that the open key closes. The reward choice and codex screens are not in this list,
     * and canOpenBoardFromHotkey also refuses them, so the key does nothing there.
     */
    private static boolean isCommissionScreenOpen(Minecraft minecraft) {
        return minecraft.screen instanceof TidalCommissionScreen
                || minecraft.screen instanceof TidalCommissionDetailScreen
                || minecraft.screen instanceof PlayerCommissionManageScreen;
    }

    /**
     * The result comes from the inventory scan alone.
     */
    private static boolean hasAccessibleCommissionBoard(Inventory inventory, Player player) {
        return hasCommissionBoardInInventory(inventory);
    }

    /**
     * BOARD_REQUIRED needs a commission board item, UNLOCK_ONCE accepts either the synced unlock
     * flag or the item, ALWAYS_AVAILABLE always allows access, and EXTERNAL_ONLY never does, so in
     * that mode the hotkey never opens the board.
     */
    private static boolean canUseDirectAccess(Player player) {
        return switch (ClientSyncedConfig.accessMode()) {
            case BOARD_REQUIRED -> hasAccessibleCommissionBoard(player.getInventory(), player);
            case ALWAYS_AVAILABLE -> true;
            case UNLOCK_ONCE -> ClientSyncedConfig.portableAccessUnlocked() || hasAccessibleCommissionBoard(player.getInventory(), player);
            case EXTERNAL_ONLY -> false;
        };
    }

    /**
     * Scans every index up to getContainerSize, which for a vanilla player inventory also covers
     * armor and offhand slots.
     */
    private static boolean hasCommissionBoardInInventory(Inventory inventory) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(ModItems.COMMISSION_BOARD.get())) {
                return true;
            }
        }

        return false;
    }
    /**
     * Negative input clamps to zero, and the remainder rounds up to a whole second. For example,
     * 61001 ms becomes 62000 / 1000 = 62 s, which is "1m 2s", and -5 gives "0m 0s".
     */
    private static String formatRemainingMillis(long remainingMillis) {
        long clampedMillis = Math.max(0L, remainingMillis);
        long totalSeconds = Math.max(0L, (clampedMillis + 999L) / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return minutes + "m " + seconds + "s";
    }

    /**
     * No key gives an empty message and a blank argument gives a plain translation. For
     * open_success the argument is shown as a tier, and any other key takes it as raw text.
     */
    private static Component messageFromPayload(String messageKey, String messageArg) {
        if (messageKey == null || messageKey.isBlank()) {
            return Component.empty();
        }
        if (messageArg == null || messageArg.isBlank()) {
            return Component.translatable(messageKey);
        }
        if ("screen.tidalcommission.open_success".equals(messageKey)) {
            return Component.translatable(messageKey, tierDisplay(messageArg));
        }
        return Component.translatable(messageKey, messageArg);
    }

    /**
     * "2" becomes the tier_2 translation, "4" the literal "4", and text that does not parse, such
     * as " 2", is shown as given.
     */
    private static Component tierDisplay(String rawTier) {
        int tier;
        try {
            tier = Integer.parseInt(rawTier);
        } catch (NumberFormatException exception) {
            return Component.literal(rawTier);
        }

        return switch (tier) {
            case 1 -> Component.translatable("screen.tidalcommission.tier_1");
            case 2 -> Component.translatable("screen.tidalcommission.tier_2");
            case 3 -> Component.translatable("screen.tidalcommission.tier_3");
            default -> Component.literal(String.valueOf(tier));
        };
    }

    /**
     * Three keys count as detail rejections: a submission missing items, no task in the slot, and
     * a pending accept. Each keeps the detail screen open in handleBoardState.
     */
    private static boolean isDetailRejection(String messageKey) {
        return "screen.tidalcommission.submit_missing".equals(messageKey)
                || "screen.tidalcommission.no_task".equals(messageKey)
                || "screen.tidalcommission.accept_pending".equals(messageKey);
    }
}
