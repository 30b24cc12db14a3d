/*
 * Saves and restores a per-session copy of the task board as pretty-printed JSON under the game
 * directory, one file for each sanitized session signature. load first turns every slot face down.
 * It then reads the next auto-reveal time and up to SLOT_COUNT slot objects, resolving each stored
 * definition ID against the task definitions loaded now. save writes the same shape back:
 * nextAutoRevealGameTime and a slots array of per-slot fields. load swallows every exception and
 * save swallows I/O exceptions.
 */
package com.gartafen.tidalcommission.client;

import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskSlotState;
import com.gartafen.tidalcommission.task.runtime.PlayerTaskBoard;
import com.gartafen.tidalcommission.task.runtime.TaskSlotRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

final class BoardPersistence {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private BoardPersistence() {}

    static void load(Path gameDir, String sessionSignature, PlayerTaskBoard board) {
        // Resetting first means a missing file, a root without a slots array, or an early parse
        // failure leaves a fully face-down board. A failure partway through keeps the slots
        // already hydrated.
        board.resetAllToFaceDown();
        Path path = boardPath(gameDir, sessionSignature);
        if (!Files.exists(path)) return;
        Map<String, TaskDefinition> byId = new HashMap<>();
        // A later definition with the same ID replaces an earlier one in this lookup.
        for (TaskDefinition definition : TaskDefinitionRepository.all()) byId.put(definition.id(), definition);
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root == null || !root.has("slots") || !root.get("slots").isJsonArray()) return;
            // Read only after the slots array is confirmed; a missing key gives 0.
            board.setNextAutoRevealGameTime(longValue(root, "nextAutoRevealGameTime"));
            JsonArray slots = root.getAsJsonArray("slots");
            // Stored entries past SLOT_COUNT are ignored, and slots without a stored entry stay
            // face down. Entries that are not objects are skipped.
            for (int i = 0; i < Math.min(PlayerTaskBoard.SLOT_COUNT, slots.size()); i++) {
                JsonElement element = slots.get(i);
                if (element.isJsonObject()) hydrateSlot(board.slot(i), element.getAsJsonObject(), byId);
            }
        } catch (Exception ignored) {}
    }

    static void save(Path gameDir, String sessionSignature, PlayerTaskBoard board) {
        // No file is written for a null or blank signature or for the menu signature.
        if (sessionSignature == null || sessionSignature.isBlank() || "menu".equals(sessionSignature)) return;
        Path path = boardPath(gameDir, sessionSignature);
        JsonObject root = new JsonObject();
        root.addProperty("nextAutoRevealGameTime", board.nextAutoRevealGameTime());
        JsonArray slots = new JsonArray();
        for (TaskSlotRuntime slot : board.slots()) slots.add(serializeSlot(slot));
        root.add("slots", slots);
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException ignored) {}
    }

    private static JsonObject serializeSlot(TaskSlotRuntime slot) {
        JsonObject json = new JsonObject();
        json.addProperty("state", slot.state().name());
        // A null definition or last task ID is written as an empty string. load treats an empty
        // definition ID as no definition.
        json.addProperty("definitionId", slot.definition() == null ? "" : slot.definition().id());
        json.addProperty("deadlineGameTime", slot.deadlineGameTime());
        json.addProperty("penaltyUntilEpochMillis", slot.penaltyUntilEpochMillis());
        json.addProperty("lastTaskId", slot.lastTaskId() == null ? "" : slot.lastTaskId());
        json.addProperty("openedTier", slot.openedTier());
        json.addProperty("lowTimeWarned", slot.lowTimeWarned());
        return json;
    }

    private static void hydrateSlot(TaskSlotRuntime slot, JsonObject json, Map<String, TaskDefinition> byId) {
        String definitionId = string(json, "definitionId");
        TaskDefinition definition = definitionId.isBlank() ? null : byId.get(definitionId);
        TaskSlotState state = parseState(string(json, "state"));
        // An active slot whose task definition no longer exists is turned face down again.
        if ((state == TaskSlotState.FACE_UP || state == TaskSlotState.IN_PROGRESS) && definition == null) {
            slot.resetToFaceDown();
            // The last task ID is still restored after the reset.
            slot.setLastTaskId(string(json, "lastTaskId"));
            return;
        }
        // Other states, FACE_DOWN among them, are restored as stored even when the definition
        // could not be resolved.
        slot.setState(state);
        slot.setDefinition(definition);
        slot.setDeadlineGameTime(longValue(json, "deadlineGameTime"));
        slot.setPenaltyUntilEpochMillis(longValue(json, "penaltyUntilEpochMillis"));
        slot.setLastTaskId(string(json, "lastTaskId"));
        slot.setOpenedTier(intValue(json, "openedTier"));
        slot.setLowTimeWarned(booleanValue(json, "lowTimeWarned"));
    }

    private static TaskSlotState parseState(String value) {
        // Unknown or empty names, which valueOf rejects, fall back to FACE_DOWN.
        try { return TaskSlotState.valueOf(value); } catch (Exception ignored) { return TaskSlotState.FACE_DOWN; }
    }

    /**
     * Missing keys read as empty, 0 or false. A present value of the wrong JSON type throws, and
     * load's catch absorbs that.
     */
    private static String string(JsonObject json, String key) { return json.has(key) ? json.get(key).getAsString() : ""; }
    private static long longValue(JsonObject json, String key) { return json.has(key) ? json.get(key).getAsLong() : 0L; }
    private static int intValue(JsonObject json, String key) { return json.has(key) ? json.get(key).getAsInt() : 0; }

    private static boolean booleanValue(JsonObject json, String key) { return json.has(key) && json.get(key).getAsBoolean(); }

    private static Path boardPath(Path gameDir, String sessionSignature) {
        // For example the signature "srv:25565/world" maps to
        // local/tidalcommission/srv_25565_world.json.
        return gameDir.resolve("local").resolve("tidalcommission").resolve(sanitize(sessionSignature) + ".json");
    }

    private static String sanitize(String sessionSignature) {
        // Every character other than a letter, digit, dot, underscore or dash becomes an
        // underscore.
        return sessionSignature.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
