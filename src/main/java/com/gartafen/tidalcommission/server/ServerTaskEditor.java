/*
 * Handles the task editor's packets on the server: saving, deleting, opening, copying and
 * test-running task definitions, and saving or deleting sources and task lines. Every handler
 * defers to the main thread with enqueueWork, ignores contexts that have no ServerPlayer, and
 * refuses anyone below game-master level with an action-bar denial before it touches a repository.
 * Results come back as translatable action-bar messages built from the repository's message key
 * and detail. All three delete handlers, and successful source and task-line saves, then resend
 * the task-manager summary tag so the client's list shows the change. Edit and copy instead send
 * one task's data to open the editor screen.
 */
package com.gartafen.tidalcommission.server;

import com.gartafen.tidalcommission.config.CommissionConfig;
import com.gartafen.tidalcommission.network.CopyConfigTaskPayload;
import com.gartafen.tidalcommission.network.DeleteConfigTaskPayload;
import com.gartafen.tidalcommission.network.DeleteSourceConfigPayload;
import com.gartafen.tidalcommission.network.DeleteTaskLinePayload;
import com.gartafen.tidalcommission.network.EditConfigTaskPayload;
import com.gartafen.tidalcommission.network.OpenBoardScreenPayload;
import com.gartafen.tidalcommission.network.OpenTaskEditorPayload;
import com.gartafen.tidalcommission.network.OpenTaskManagerPayload;
import com.gartafen.tidalcommission.network.SaveConfigTaskPayload;
import com.gartafen.tidalcommission.network.SaveSourceConfigPayload;
import com.gartafen.tidalcommission.network.SaveTaskLinePayload;
import com.gartafen.tidalcommission.network.TestConfigTaskPayload;
import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.loader.TaskLineRepository;
import com.gartafen.tidalcommission.task.model.TaskDefinition;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerTaskEditor {
    private ServerTaskEditor() {
    }

    /**
     * saveEditorTask receives the player as well as the data. Only the result message is sent
     * back, with no refreshed list or editor payload, so the client stays on its current screen.
     */
    public static void handleSave(SaveConfigTaskPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Unlike the settings editor, a denial here sends no state packet, only the action-bar
            // message.
            if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.editor_denied"), true);
                return;
            }
            TaskDefinitionRepository.EditorSaveResult result = TaskDefinitionRepository.saveEditorTask(player, payload.data());
            player.displayClientMessage(Component.translatable(result.messageKey(), result.detail()), true);
        });
    }

    public static void handleDelete(DeleteConfigTaskPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.editor_denied"), true);
                return;
            }
            // The summary is resent whether the delete succeeded or failed, so the list is rebuilt
            // from the repository either way.
            TaskDefinitionRepository.EditorSaveResult result = TaskDefinitionRepository.deleteEditorTask(payload.fileName());
            player.displayClientMessage(Component.translatable(result.messageKey(), result.detail()), true);
            PacketDistributor.sendToPlayer(
                    player,
                    new OpenTaskManagerPayload(TaskDefinitionRepository.editorTaskSummariesTag())
            );
        });
    }

    public static void handleEdit(EditConfigTaskPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.editor_denied"), true);
                return;
            }

            // editorTaskDataTag signals failure with an "error" key inside the returned tag, so
            // the tag must be checked before it is forwarded to the client.
            CompoundTag data = TaskDefinitionRepository.editorTaskDataTag(payload.fileName());
            if (data.contains("error")) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.editor_open_failed", data.getString("error")), true);
                return;
            }

            PacketDistributor.sendToPlayer(player, new OpenTaskEditorPayload(data));
        });
    }

    public static void handleCopy(CopyConfigTaskPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.editor_denied"), true);
                return;
            }

            CompoundTag data = TaskDefinitionRepository.editorTaskDataTag(payload.fileName());
            if (data.contains("error")) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.editor_open_failed", data.getString("error")), true);
                return;
            }

            // Clearing editFile and id detaches the copy from the source file's name and task id.
            // All other task data is sent unchanged.
            data.putString("editFile", "");
            data.putString("id", "");
            PacketDistributor.sendToPlayer(player, new OpenTaskEditorPayload(data));
            player.displayClientMessage(Component.translatable("command.tidalcommission.editor_copy_opened"), true);
        });
    }

    public static void handleTest(TestConfigTaskPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.editor_denied"), true);
                return;
            }

            // The definition is looked up by the id stored in the file's data, not by file name,
            // so the task must be loaded under that id. An error tag and a null from byId both end
            // in the same failure message. When there was no error key, getString("error") returns
            // "" and the fallback text "invalid task" is used instead.
            CompoundTag data = TaskDefinitionRepository.editorTaskDataTag(payload.fileName());
            TaskDefinition definition = data.contains("error")
                    ? null
                    : TaskDefinitionRepository.byId(data.getString("id"));
            if (definition == null) {
                player.displayClientMessage(
                        Component.translatable("command.tidalcommission.editor_open_failed",
                                data.getString("error").isBlank() ? "invalid task" : data.getString("error")),
                        true
                );
                return;
            }

            // The board screen opens only when adminTestTask returns true; on false this handler
            // sends nothing more.
            if (ServerBoardManager.adminTestTask(player, definition)) {
                PacketDistributor.sendToPlayer(player, new OpenBoardScreenPayload(0));
            }
        });
    }

    public static void handleSaveSource(SaveSourceConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.editor_denied"), true);
                return;
            }

            // The manager list is refreshed only on success, so after a failed save the client
            // keeps its current screen along with the error message.
            CommissionConfig.SourceSaveResult result = CommissionConfig.saveSource(payload.data());
            player.displayClientMessage(Component.translatable(result.messageKey(), result.detail()), true);
            if (result.success()) {
                PacketDistributor.sendToPlayer(
                        player,
                        new OpenTaskManagerPayload(TaskDefinitionRepository.editorTaskSummariesTag())
                );
            }
        });
    }

    public static void handleDeleteSource(DeleteSourceConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.editor_denied"), true);
                return;
            }

            // The reference count is taken before the delete and passed in, so deleteSource can
            // refuse a source that tasks still use. For the in-use key, the message arguments are
            // rebuilt from the source id and that count instead of using detail. For example, a
            // source used by 3 tasks shows its id and 3.
            int references = TaskDefinitionRepository.taskCountForSource(payload.sourceId());
            CommissionConfig.SourceSaveResult result = CommissionConfig.deleteSource(payload.sourceId(), references);
            if (result.success()) {
                player.displayClientMessage(Component.translatable(result.messageKey(), result.detail()), true);
            } else if ("command.tidalcommission.source_delete_in_use".equals(result.messageKey())) {
                player.displayClientMessage(
                        Component.translatable(result.messageKey(), payload.sourceId(), references),
                        true
                );
            } else {
                player.displayClientMessage(Component.translatable(result.messageKey(), result.detail()), true);
            }

            // Always refreshed, so a refused or failed delete still redraws the list with the
            // current sources.
            PacketDistributor.sendToPlayer(
                    player,
                    new OpenTaskManagerPayload(TaskDefinitionRepository.editorTaskSummariesTag())
            );
        });
    }

    public static void handleSaveTaskLine(SaveTaskLinePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.editor_denied"), true);
                return;
            }

            // Task lines use their own repository and result type, but the message and
            // success-only refresh follow the same pattern as a source save.
            TaskLineRepository.SaveResult result = TaskLineRepository.save(payload.data());
            player.displayClientMessage(Component.translatable(result.messageKey(), result.detail()), true);
            if (result.success()) {
                PacketDistributor.sendToPlayer(
                        player,
                        new OpenTaskManagerPayload(TaskDefinitionRepository.editorTaskSummariesTag())
                );
            }
        });
    }

    public static void handleDeleteTaskLine(DeleteTaskLinePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.editor_denied"), true);
                return;
            }

            // As with task deletes, the summary is resent even when the delete fails.
            TaskLineRepository.SaveResult result = TaskLineRepository.delete(payload.fileName());
            player.displayClientMessage(Component.translatable(result.messageKey(), result.detail()), true);
            PacketDistributor.sendToPlayer(
                    player,
                    new OpenTaskManagerPayload(TaskDefinitionRepository.editorTaskSummariesTag())
            );
        });
    }
}
