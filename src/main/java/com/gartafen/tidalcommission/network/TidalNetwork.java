/*
 * Wires the mod's custom packets into NeoForge's payload system. Each client-to-server payload is
 * bound to a static handler on ServerBoardManager, ServerTaskSubmissionHandler, ServerTaskEditor
 * or ServerConfigEditor, and that handler receives the decoded payload together with its context.
 * Each server-to-client payload is bound to a lambda that queues a ClientHooks call. register is
 * meant to be called from the RegisterPayloadHandlersEvent, and every line takes its payload's
 * type and codec from that class's TYPE and STREAM_CODEC fields.
 */
package com.gartafen.tidalcommission.network;

import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.server.ServerBoardManager;
import com.gartafen.tidalcommission.server.ServerConfigEditor;
import com.gartafen.tidalcommission.server.ServerTaskEditor;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TidalNetwork {
    /**
     * Static holder only; the private constructor keeps instances from being created.
     */
    private TidalNetwork() {
    }

    /**
     * Must run while NeoForge fires its payload registration event, since a payload missing from
     * this list cannot be encoded or handled. Both directions for every packet are declared in
     * this one pass.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // All registrations share the tidalcommission namespace and protocol version "1". NeoForge
        // compares that version between client and server when they connect, so a change to any
        // payload's wire format needs a version change on both sides.
        PayloadRegistrar registrar = event.registrar("tidalcommission").versioned("1");
        // Board and commission requests from players are decoded with the payload's STREAM_CODEC
        // and passed, with their context, to the matching ServerBoardManager method.
        registrar.playToServer(BoardRequestPayload.TYPE, BoardRequestPayload.STREAM_CODEC, ServerBoardManager::handleBoardRequest);
        registrar.playToServer(OpenSlotPayload.TYPE, OpenSlotPayload.STREAM_CODEC, ServerBoardManager::handleOpenSlot);
        registrar.playToServer(AcceptTaskPayload.TYPE, AcceptTaskPayload.STREAM_CODEC, ServerBoardManager::handleAcceptTask);
        registrar.playToServer(AbandonTaskPayload.TYPE, AbandonTaskPayload.STREAM_CODEC, ServerBoardManager::handleAbandonTask);
        registrar.playToServer(DebugResetBoardPayload.TYPE, DebugResetBoardPayload.STREAM_CODEC, ServerBoardManager::handleDebugResetBoard);
        registrar.playToServer(TaskLineRequestPayload.TYPE, TaskLineRequestPayload.STREAM_CODEC, ServerBoardManager::handleTaskLineRequest);
        registrar.playToServer(CreatePlayerCommissionPayload.TYPE, CreatePlayerCommissionPayload.STREAM_CODEC, ServerBoardManager::handleCreatePlayerCommission);
        registrar.playToServer(PlayerCommissionListRequestPayload.TYPE, PlayerCommissionListRequestPayload.STREAM_CODEC, ServerBoardManager::handlePlayerCommissionListRequest);
        registrar.playToServer(CancelPlayerCommissionPayload.TYPE, CancelPlayerCommissionPayload.STREAM_CODEC, ServerBoardManager::handleCancelPlayerCommission);
        registrar.playToServer(CommissionCodexRequestPayload.TYPE, CommissionCodexRequestPayload.STREAM_CODEC, ServerBoardManager::handleCommissionCodexRequest);
        registrar.playToServer(ClaimCommissionCodexMilestonePayload.TYPE, ClaimCommissionCodexMilestonePayload.STREAM_CODEC, ServerBoardManager::handleClaimCommissionCodexMilestone);
        registrar.playToServer(ClaimRewardChoicePayload.TYPE, ClaimRewardChoicePayload.STREAM_CODEC, ServerBoardManager::handleClaimRewardChoice);
        // ServerTaskSubmissionHandler has no import, so it lives in this network package alongside
        // the payload classes.
        registrar.playToServer(SubmitTaskPayload.TYPE, SubmitTaskPayload.STREAM_CODEC, ServerTaskSubmissionHandler::handle);
        // Each editor action has its own payload type, so the handler is chosen by the packet's
        // type rather than by a field inside a shared packet.
        registrar.playToServer(SaveConfigTaskPayload.TYPE, SaveConfigTaskPayload.STREAM_CODEC, ServerTaskEditor::handleSave);
        registrar.playToServer(EditConfigTaskPayload.TYPE, EditConfigTaskPayload.STREAM_CODEC, ServerTaskEditor::handleEdit);
        registrar.playToServer(CopyConfigTaskPayload.TYPE, CopyConfigTaskPayload.STREAM_CODEC, ServerTaskEditor::handleCopy);
        registrar.playToServer(TestConfigTaskPayload.TYPE, TestConfigTaskPayload.STREAM_CODEC, ServerTaskEditor::handleTest);
        registrar.playToServer(DeleteConfigTaskPayload.TYPE, DeleteConfigTaskPayload.STREAM_CODEC, ServerTaskEditor::handleDelete);
        registrar.playToServer(SaveSourceConfigPayload.TYPE, SaveSourceConfigPayload.STREAM_CODEC, ServerTaskEditor::handleSaveSource);
        registrar.playToServer(DeleteSourceConfigPayload.TYPE, DeleteSourceConfigPayload.STREAM_CODEC, ServerTaskEditor::handleDeleteSource);
        registrar.playToServer(SaveTaskLinePayload.TYPE, SaveTaskLinePayload.STREAM_CODEC, ServerTaskEditor::handleSaveTaskLine);
        registrar.playToServer(DeleteTaskLinePayload.TYPE, DeleteTaskLinePayload.STREAM_CODEC, ServerTaskEditor::handleDeleteTaskLine);
        // Config settings use a request payload and a save payload. The client-bound
        // ConfigSettingsStatePayload registered below is what
        // ClientHooks.handleConfigSettingsState receives.
        registrar.playToServer(ConfigSettingsRequestPayload.TYPE, ConfigSettingsRequestPayload.STREAM_CODEC, ServerConfigEditor::handleRequest);
        registrar.playToServer(SaveConfigSettingsPayload.TYPE, SaveConfigSettingsPayload.STREAM_CODEC, ServerConfigEditor::handleSave);

        // Client-bound handlers do no work inline. enqueueWork hands each ClientHooks call to the
        // game thread, where screens are opened and client state is changed. The editor and
        // manager screens receive only payload.data(), while the other hooks take the whole
        // payload.
        registrar.playToClient(OpenTaskEditorPayload.TYPE, OpenTaskEditorPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientHooks.openTaskEditorScreen(payload.data())));
        registrar.playToClient(OpenTaskManagerPayload.TYPE, OpenTaskManagerPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientHooks.openTaskManagerScreen(payload.data())));
        registrar.playToClient(BoardStatePayload.TYPE, BoardStatePayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientHooks.handleBoardState(payload)));
        registrar.playToClient(TaskLineStatePayload.TYPE, TaskLineStatePayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientHooks.handleTaskLineState(payload)));
        registrar.playToClient(SubmitTaskResultPayload.TYPE, SubmitTaskResultPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientHooks.handleSubmitResult(payload)));
        registrar.playToClient(PlayerCommissionListPayload.TYPE, PlayerCommissionListPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientHooks.handlePlayerCommissionList(payload)));
        registrar.playToClient(CommissionCodexStatePayload.TYPE, CommissionCodexStatePayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientHooks.handleCommissionCodexState(payload)));
        registrar.playToClient(CommissionCompletedPayload.TYPE, CommissionCompletedPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientHooks.handleCommissionCompleted(payload)));
        registrar.playToClient(CommissionOfferAvailablePayload.TYPE, CommissionOfferAvailablePayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientHooks.handleCommissionOfferAvailable(payload)));
        // The handler reads nothing from OpenBoardScreenPayload; the packet's arrival alone opens
        // the commission screen.
        registrar.playToClient(OpenBoardScreenPayload.TYPE, OpenBoardScreenPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(ClientHooks::openCommissionScreen));
        registrar.playToClient(ConfigSettingsStatePayload.TYPE, ConfigSettingsStatePayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientHooks.handleConfigSettingsState(payload)));
    }
}
