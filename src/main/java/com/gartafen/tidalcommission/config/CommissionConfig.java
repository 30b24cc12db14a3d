/*
 * Keeps the mod's commission rules in one cached in-memory object and mirrors it to a
 * pretty-printed JSON file in the loader's config directory. The first get() or any reload() reads
 * the file, or the built-in defaults when the file is missing, empty or unreadable. Each field of
 * the file is parsed leniently against a default and the normalized result is written straight
 * back. Three editors take input from a CompoundTag or an id, validate and clamp it, write the new
 * rules and swap the cached object: saveSettings for the general settings, and saveSource and
 * deleteSource for source entries. Every public entry point is synchronized on the class because
 * they all share the cached field.
 */
package com.gartafen.tidalcommission.config;

import com.gartafen.tidalcommission.task.model.TaskSource;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

public final class CommissionConfig {
    /**
     * Pretty printing keeps the rewritten file indented and readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("tidalcommission")
            .resolve("commission_rules.json");

    /**
     * Shared by every static method and guarded by the class lock. It stays null until the first
     * get() and afterwards always holds the last loaded or successfully saved rules.
     */
    private static CommissionRules cached;

    private CommissionConfig() {
    }

    /**
     * Loads lazily on first use. Later calls return the same object until reload() or a save
     * replaces it.
     */
    public static synchronized CommissionRules get() {
        if (cached == null) {
            cached = loadOrCreate();
        }
        return cached;
    }

    /**
     * Rereads unconditionally. Because loadOrCreate falls back to defaults on any error, a broken
     * file resets the cache to defaults rather than keeping the previous rules.
     */
    public static synchronized void reload() {
        cached = loadOrCreate();
    }

    /**
     * Builds a complete new rule set from the settings tag. Values are clamped instead of
     * rejected, except open-cost items, which must name a registered item. The result comes back
     * as a message key plus a detail string, and no exception escapes.
     */
    public static synchronized ConfigSaveResult saveSettings(CompoundTag data) {
        CommissionRules current = get();
        try {
            // Each tier key is tried as prefix plus tier number, for example taskDuration1 to
            // taskDuration3. A missing key keeps the current value, and every value is forced into
            // the given range, so a duration of 0 becomes 0.01.
            LinkedHashMap<Integer, Double> durations = tierDoubleMap(data, "taskDuration",
                    current.timing().taskDurationDays(), 0.01D, 3650.0D);
            LinkedHashMap<Integer, Double> abandon = tierDoubleMap(data, "abandonPenalty",
                    current.timing().abandonPenaltyDays(), 0.0D, 3650.0D);
            LinkedHashMap<Integer, Double> expired = tierDoubleMap(data, "expiredPenalty",
                    current.timing().expiredPenaltyDays(), 0.0D, 3650.0D);
            LinkedHashMap<Integer, Double> cooldown = tierDoubleMap(data, "completionCooldown",
                    current.timing().completionCooldownDays(), 0.0D, 3650.0D);

            LinkedHashMap<Integer, OpenCostEntry> costs = new LinkedHashMap<>();
            for (int tier = 1; tier <= 3; tier++) {
                // The first tier whose item text does not parse or is not registered aborts the
                // whole save before anything is written, and the unparsed text is returned as the
                // detail.
                String itemText = data.getString("openCostItem" + tier).trim();
                var itemId = ResourceLocation.tryParse(itemText);
                if (itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId)) {
                    return new ConfigSaveResult(false, "command.tidalcommission.config_save_invalid_item", itemText);
                }
                // The stored id is the parsed ResourceLocation's canonical string rather than the
                // raw text. The count is clamped, so 0 becomes 1 and 20000 becomes 9999.
                costs.put(tier, new OpenCostEntry(itemId.toString(), clamp(data.getInt("openCostCount" + tier), 1, 9999)));
            }

            // An unrecognized or empty mode string becomes BOARD_REQUIRED through fromId, not the
            // ALWAYS_AVAILABLE default.
            AccessRules access = new AccessRules(
                    AccessMode.fromId(data.getString("accessMode")),
                    data.getBoolean("inventoryButton"),
                    data.getBoolean("hotkeyEnabled"),
                    data.getBoolean("playerCommandEnabled"));
            ItemRules items = new ItemRules(
                    new DispatchTokenRules(clamp(data.getInt("dispatchCooldownSeconds"), 0, 86400)),
                    new StarterItemRules(data.getBoolean("giveBoardOnFirstJoin")));
            // The reveal count is limited to 1..5 and the accept deadline to at least 0.01 days. A
            // non-finite double in the tag falls to the lower bound through clamp.
            OfferRotationRules rotation = new OfferRotationRules(
                    data.getBoolean("rotationEnabled"),
                    clamp(data.getDouble("autoRevealIntervalDays"), 0.0D, 3650.0D),
                    clamp(data.getInt("autoRevealCount"), 1, 5),
                    clamp(data.getDouble("acceptDeadlineDays"), 0.01D, 3650.0D),
                    clamp(data.getDouble("expiredOfferCooldownDays"), 0.0D, 3650.0D));
            // Directed slots and sources cannot be edited from this tag, so they are carried over
            // unchanged from the current rules.
            CommissionRules updated = new CommissionRules(
                    new TimingRules(durations, abandon, expired, cooldown),
                    new OpenCostSet(costs),
                    current.directedSlots(),
                    items,
                    access,
                    rotation,
                    current.sources());
            // Writing comes before updating the cache, so a failed write leaves both the file and
            // the cache on the old rules.
            write(updated);
            cached = updated;
            return new ConfigSaveResult(true, "command.tidalcommission.config_saved", "");
        } catch (Exception exception) {
            return new ConfigSaveResult(false, "command.tidalcommission.config_save_failed",
                    exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
        }
    }

    public static synchronized SourceSaveResult saveSource(CompoundTag data) {
        // Ids are trimmed and lowercased, so "Folk " and "folk" refer to the same source.
        String originalId = data.getString("originalId").trim().toLowerCase(Locale.ROOT);
        boolean creating = data.getBoolean("creating");
        String id = data.getString("id").trim().toLowerCase(Locale.ROOT);
        String displayName = data.getString("displayName").trim();
        String colorText = data.getString("color").trim();
        String icon = data.getString("icon").trim();
        // Accepts 1 to 64 characters, all of them lowercase letters, digits, underscore, dot or
        // hyphen. The check runs after lowercasing, so upper-case input passes here.
        if (!id.matches("[a-z0-9_.-]{1,64}")) {
            return new SourceSaveResult(false, "command.tidalcommission.source_save_failed", "invalid source id");
        }
        if (displayName.isBlank() || displayName.length() > 64) {
            return new SourceSaveResult(false, "command.tidalcommission.source_save_failed", "invalid display name");
        }
        // Only the exact #RRGGBB form is accepted, which keeps parseColor below from ever using
        // its fallback on this path.
        if (!colorText.matches("#[0-9a-fA-F]{6}")) {
            return new SourceSaveResult(false, "command.tidalcommission.source_save_failed", "color must use #RRGGBB");
        }
        var iconId = ResourceLocation.tryParse(icon);
        if (iconId == null || !BuiltInRegistries.ITEM.containsKey(iconId)) {
            return new SourceSaveResult(false, "command.tidalcommission.source_save_failed", "unknown icon item " + icon);
        }
        CommissionRules current = get();
        List<SourceDefinition> sources = new ArrayList<>(current.sources().sources());
        // Creation looks up the new id to detect a duplicate, while editing looks up originalId.
        // When editing, the entered id is therefore ignored and the entry keeps its original id.
        int existingIndex = -1;
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).id().equals(creating ? id : originalId)) {
                existingIndex = i;
                break;
            }
        }
        if (creating && existingIndex >= 0) {
            return new SourceSaveResult(false, "command.tidalcommission.source_save_failed", "duplicate source id " + id);
        }
        if (!creating && existingIndex < 0) {
            return new SourceSaveResult(false, "command.tidalcommission.source_save_failed", "source not found " + originalId);
        }
        // An edited or new source always gets a blank translation key. From then on its own
        // displayName is shown, and parseSource keeps that name on reload. The weight is clamped
        // to 0..10000.
        SourceDefinition updated = new SourceDefinition(
                creating ? id : originalId,
                displayName,
                "",
                Math.max(0, Math.min(10000, data.getInt("weight"))),
                data.getBoolean("enabled"),
                parseColor(colorText, 0xFFD4A06E),
                icon);
        if (creating) {
            sources.add(updated);
        } else {
            sources.set(existingIndex, updated);
        }
        // The cache is replaced before writing, and the catch at the end restores the previous
        // rules if the write throws an IOException.
        cached = new CommissionRules(
                current.timing(),
                current.openCosts(),
                current.directedSlots(),
                current.items(),
                current.access(),
                current.offerRotation(),
                new SourceSet(List.copyOf(sources)));
        try {
            write(cached);
            return new SourceSaveResult(true, "command.tidalcommission.source_saved", updated.id());
        } catch (IOException exception) {
            cached = current;
            return new SourceSaveResult(false, "command.tidalcommission.source_save_failed", exception.getMessage());
        }
    }

    /**
     * Removes one source by id. The caller supplies how many tasks still use that source, and this
     * method does not count them itself.
     */
    public static synchronized SourceSaveResult deleteSource(String sourceId, int referencedTasks) {
        String id = sourceId == null ? "" : sourceId.trim().toLowerCase(Locale.ROOT);
        CommissionRules current = get();
        // The in-use check comes first and reports "id|count" as the detail, for example "folk|3",
        // so a message can show both parts.
        if (referencedTasks > 0) {
            return new SourceSaveResult(false, "command.tidalcommission.source_delete_in_use", id + "|" + referencedTasks);
        }
        List<SourceDefinition> sources = new ArrayList<>(current.sources().sources());
        // At least one source must always remain, so a list of one entry is refused before any id
        // match is tried.
        if (sources.size() <= 1) {
            return new SourceSaveResult(false, "command.tidalcommission.source_delete_failed", "last source");
        }
        // Removes every entry with that id and fails only when none matched. An unknown id returns
        // "source not found" without writing.
        if (!sources.removeIf(source -> source.id().equals(id))) {
            return new SourceSaveResult(false, "command.tidalcommission.source_delete_failed", "source not found " + id);
        }
        cached = new CommissionRules(
                current.timing(),
                current.openCosts(),
                current.directedSlots(),
                current.items(),
                current.access(),
                current.offerRotation(),
                new SourceSet(List.copyOf(sources)));
        try {
            write(cached);
            return new SourceSaveResult(true, "command.tidalcommission.source_deleted", id);
        } catch (IOException exception) {
            cached = current;
            return new SourceSaveResult(false, "command.tidalcommission.source_delete_failed", exception.getMessage());
        }
    }

    /**
     * Creates the config directory if needed. A missing file or an empty one, which Gson reads as
     * null, writes the defaults and returns them.
     */
    private static CommissionRules loadOrCreate() {
        CommissionRules defaults = CommissionRules.defaults();
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.notExists(CONFIG_PATH)) {
                write(defaults);
                return defaults;
            }
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                if (root == null) {
                    write(defaults);
                    return defaults;
                }
                // Writing the parsed result back fills in missing keys, drops unknown ones and
                // stores values as they were corrected, so the file always matches the current
                // layout after a load.
                CommissionRules parsed = parse(root, defaults);
                write(parsed);
                return parsed;
            }
        } catch (Exception ignored) {
            // Any failure, including malformed JSON or an unwritable directory, yields the
            // defaults. get() then caches those defaults as if they had come from the file.
            return defaults;
        }
    }

    private static CommissionRules parse(JsonObject root, CommissionRules defaults) {
        JsonObject timing = objectValue(root, "timing");
        // When "timing" is absent, not an object, or an empty object, the tier maps are looked up
        // at the top level of the file instead.
        if (timing.size() == 0) {
            timing = root;
        }
        return new CommissionRules(
                new TimingRules(
                        parseTierDoubleMap(timing, "task_duration_days", defaults.timing().taskDurationDays(), false),
                        parseTierDoubleMap(timing, "abandon_penalty_days", defaults.timing().abandonPenaltyDays(), true),
                        parseTierDoubleMap(timing, "expired_penalty_days", defaults.timing().expiredPenaltyDays(), true),
                        parseTierDoubleMap(timing, "completion_cooldown_days", defaults.timing().completionCooldownDays(), true)),
                new OpenCostSet(parseOpenCosts(root, defaults.openCosts())),
                parseDirectedSlots(root, defaults.directedSlots()),
                parseItemRules(root, defaults.items()),
                parseAccessRules(root, defaults.access()),
                parseOfferRotationRules(root, defaults.offerRotation()),
                new SourceSet(parseSources(root, defaults.sources())));
    }

    /**
     * Values are taken as written with no clamping. Only saveSettings bounds these fields.
     */
    private static OfferRotationRules parseOfferRotationRules(JsonObject root, OfferRotationRules defaults) {
        JsonObject rotation = objectValue(root, "offer_rotation");
        return new OfferRotationRules(
                booleanValue(rotation, "enabled", defaults.enabled()),
                doubleValue(rotation, "auto_reveal_interval_days", defaults.autoRevealIntervalDays()),
                integerValue(rotation, "auto_reveal_count", defaults.autoRevealCount()),
                doubleValue(rotation, "accept_deadline_days", defaults.acceptDeadlineDays()),
                doubleValue(rotation, "expired_offer_cooldown_days", defaults.expiredOfferCooldownDays()));
    }

    /**
     * The mode id is matched without regard to case. An unknown string becomes BOARD_REQUIRED,
     * while a missing key keeps the default mode.
     */
    private static AccessRules parseAccessRules(JsonObject root, AccessRules defaults) {
        JsonObject access = objectValue(root, "access");
        return new AccessRules(
                AccessMode.fromId(stringValue(access, "mode", defaults.mode().id())),
                booleanValue(access, "inventory_button", defaults.inventoryButton()),
                booleanValue(access, "hotkey", defaults.hotkey()),
                booleanValue(access, "player_command", defaults.playerCommand()));
    }

    private static ItemRules parseItemRules(JsonObject root, ItemRules defaults) {
        JsonObject items = objectValue(root, "items");
        JsonObject dispatchToken = objectValue(items, "dispatch_token");
        JsonObject starterItems = objectValue(items, "starter_items");
        return new ItemRules(
                new DispatchTokenRules(Math.max(0, integerValue(dispatchToken, "use_cooldown_seconds",
                        defaults.dispatchToken().useCooldownSeconds()))),
                new StarterItemRules(booleanValue(starterItems, "give_commission_board_on_first_join",
                        defaults.starterItems().giveCommissionBoardOnFirstJoin())));
    }

    /**
     * A non-empty "directed_slots" array of objects wins. Otherwise a single slot is read from a
     * "directed_slot" object or from flat top-level keys. With neither present the defaults are
     * copied. The defaults list must be non-empty because its first entry serves as the fallback.
     */
    private static List<DirectedSlot> parseDirectedSlots(JsonObject root, List<DirectedSlot> defaults) {
        List<DirectedSlot> result = new ArrayList<>();
        if (root.has("directed_slots") && root.get("directed_slots").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("directed_slots")) {
                if (element.isJsonObject()) {
                    result.add(parseDirectedSlot(element.getAsJsonObject(), defaults.getFirst()));
                }
            }
        }
        // If the array exists but holds no objects, the code falls through to the single-slot
        // forms rather than returning an empty list.
        if (!result.isEmpty()) {
            return List.copyOf(result);
        }
        JsonObject directedSlot = objectValue(root, "directed_slot");
        if (directedSlot.size() <= 0 && !root.has("directed_slot_enabled") && !root.has("directed_slot_index")) {
            return List.copyOf(defaults);
        }
        boolean enabled = booleanValue(directedSlot, "enabled",
                booleanValue(root, "directed_slot_enabled", defaults.getFirst().enabled()));
        // A "slot" value is a 1-based position. Any value of 0 or less, including the -1 used when
        // it is absent, switches to the 0-based index keys below.
        int slot = integerValue(directedSlot, "slot", integerValue(root, "directed_slot", -1));
        if (slot <= 0) {
            // The 0-based index is converted to a position. For example, directed_slot_index 4
            // gives slot 5, and with no index the default slot 5 gives index 4, which maps back to
            // 5.
            int slotIndex = integerValue(directedSlot, "slot_index",
                    integerValue(root, "directed_slot_index", defaults.getFirst().slot() - 1));
            slot = slotIndex + 1;
        }
        double multiplier = doubleValue(directedSlot, "cost_multiplier",
                doubleValue(root, "directed_cost_multiplier", defaults.getFirst().costMultiplier()));
        // Slot positions below 1 become 1, and multipliers below 1.0 become 1.0, so a directed
        // slot never lowers the cost.
        return List.of(new DirectedSlot(enabled, Math.max(1, slot), Math.max(1.0D, multiplier)));
    }

    /**
     * Reads one array entry. Keys missing from the entry take their values from the fallback slot.
     */
    private static DirectedSlot parseDirectedSlot(JsonObject json, DirectedSlot fallback) {
        boolean enabled = booleanValue(json, "enabled", fallback.enabled());
        int slot = integerValue(json, "slot", fallback.slot());
        // A slot of 0 or less falls back to slot_index plus one. For example, slot 0 with
        // slot_index 2 gives slot 3, and with no slot_index it gives the fallback slot itself.
        if (slot <= 0) {
            slot = integerValue(json, "slot_index", fallback.slot() - 1) + 1;
        }
        double multiplier = doubleValue(json, "cost_multiplier", fallback.costMultiplier());
        return new DirectedSlot(enabled, Math.max(1, slot), Math.max(1.0D, multiplier));
    }

    /**
     * Reads a JSON object keyed "1", "2" and "3", always producing exactly those three tiers in
     * that order.
     */
    private static LinkedHashMap<Integer, Double> parseTierDoubleMap(JsonObject root, String key, Map<Integer, Double> defaults, boolean zeroAllowed) {
        LinkedHashMap<Integer, Double> result = new LinkedHashMap<>();
        JsonObject source = root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();
        for (int tier = 1; tier <= 3; tier++) {
            // A tier absent from the defaults map falls back to 1.0.
            double fallback = defaults.getOrDefault(tier, 1.0D);
            // A value that is negative, zero where zero is not allowed, or non-numeric falls back
            // to the default for that tier.
            double value = doubleValue(source, String.valueOf(tier), fallback);
            result.put(tier, value > 0.0D || zeroAllowed && value == 0.0D ? value : fallback);
        }
        return result;
    }

    private static LinkedHashMap<Integer, OpenCostEntry> parseOpenCosts(JsonObject root, OpenCostSet defaults) {
        LinkedHashMap<Integer, OpenCostEntry> result = new LinkedHashMap<>();
        JsonObject costsObject = root.has("open_costs") && root.get("open_costs").isJsonObject()
                ? root.getAsJsonObject("open_costs")
                : new JsonObject();
        for (int tier = 1; tier <= 3; tier++) {
            // Tiers missing from the file keep the default entry unchanged. A present tier object
            // still inherits any missing item or count from the default.
            OpenCostEntry fallback = defaults.costForTier(tier);
            OpenCostEntry entry = fallback;
            JsonElement element = costsObject.get(String.valueOf(tier));
            if (element != null && element.isJsonObject()) {
                JsonObject tierObject = element.getAsJsonObject();
                String itemId = stringValue(tierObject, "item", fallback.itemId());
                // Counts below 1 become 1. The item id is stored as written, without the registry
                // check saveSettings performs.
                int count = Math.max(1, integerValue(tierObject, "count", fallback.count()));
                entry = new OpenCostEntry(itemId, count);
            }
            result.put(tier, entry);
        }
        return result;
    }

    /**
     * Entries that are not objects, or that have a blank id, are skipped. If nothing usable
     * remains, the default source list is returned.
     */
    private static List<SourceDefinition> parseSources(JsonObject root, SourceSet defaults) {
        List<SourceDefinition> result = new ArrayList<>();
        if (root.has("sources") && root.get("sources").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("sources")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                SourceDefinition parsed = parseSource(element.getAsJsonObject(), defaults);
                if (parsed != null) {
                    result.add(parsed);
                }
            }
        }
        return result.isEmpty() ? defaults.sources() : result;
    }

    private static SourceDefinition parseSource(JsonObject json, SourceSet defaults) {
        String id = stringValue(json, "id", "");
        if (id.isBlank()) {
            return null;
        }
        // A file entry whose id matches a default source inherits that source's values for any
        // keys it leaves out.
        SourceDefinition fallback = defaults.byId(id);
        String translationKey = stringValue(json, "translationKey", fallback == null ? "" : fallback.translationKey());
        // A default source that keeps a non-blank translation key always shows its default display
        // name, so a displayName edited in the file is ignored for it.
        String displayName = fallback != null && !translationKey.isBlank()
                ? fallback.displayName()
                : stringValue(json, "displayName", fallback == null ? id : fallback.displayName());
        // Negative weights become 0, and there is no upper limit on this path.
        int weight = Math.max(0, integerValue(json, "weight", fallback == null ? 1 : fallback.weight()));
        boolean enabled = booleanValue(json, "enabled", fallback == null || fallback.enabled());
        int color = parseColor(stringValue(json, "color", fallback == null ? "#D4A06E" : fallback.colorHex()),
                fallback == null ? 0xFFD4A06E : fallback.color());
        String icon = stringValue(json, "icon", fallback == null ? "minecraft:paper" : fallback.icon());
        // The stored id is whatever TaskSource.fromId maps the raw id to, the same normalization
        // byId applies when looking sources up.
        return new SourceDefinition(TaskSource.fromId(id).id(), displayName, translationKey, weight, enabled, color, icon);
    }

    /**
     * Serializes every section in the layout parse reads. It overwrites the whole file each time
     * and relies on loadOrCreate having created the directory.
     */
    private static void write(CommissionRules rules) throws IOException {
        JsonObject root = new JsonObject();
        JsonObject timing = new JsonObject();
        timing.add("task_duration_days", toJson(rules.timing().taskDurationDays()));
        timing.add("abandon_penalty_days", toJson(rules.timing().abandonPenaltyDays()));
        timing.add("expired_penalty_days", toJson(rules.timing().expiredPenaltyDays()));
        timing.add("completion_cooldown_days", toJson(rules.timing().completionCooldownDays()));
        root.add("timing", timing);

        JsonObject openCosts = new JsonObject();
        for (int tier = 1; tier <= 3; tier++) {
            OpenCostEntry entry = rules.openCosts().costForTier(tier);
            JsonObject tierObject = new JsonObject();
            tierObject.addProperty("item", entry.itemId());
            tierObject.addProperty("count", entry.count());
            openCosts.add(String.valueOf(tier), tierObject);
        }
        root.add("open_costs", openCosts);

        JsonArray directedSlots = new JsonArray();
        for (DirectedSlot slot : rules.directedSlots()) {
            JsonObject json = new JsonObject();
            json.addProperty("enabled", slot.enabled());
            json.addProperty("slot", slot.slot());
            json.addProperty("cost_multiplier", slot.costMultiplier());
            directedSlots.add(json);
        }
        root.add("directed_slots", directedSlots);

        JsonObject items = new JsonObject();
        JsonObject dispatchToken = new JsonObject();
        dispatchToken.addProperty("use_cooldown_seconds", rules.items().dispatchToken().useCooldownSeconds());
        items.add("dispatch_token", dispatchToken);
        JsonObject starterItems = new JsonObject();
        starterItems.addProperty("give_commission_board_on_first_join", rules.items().starterItems().giveCommissionBoardOnFirstJoin());
        items.add("starter_items", starterItems);
        root.add("items", items);

        JsonObject access = new JsonObject();
        access.addProperty("mode", rules.access().mode().id());
        access.addProperty("inventory_button", rules.access().inventoryButton());
        access.addProperty("hotkey", rules.access().hotkey());
        access.addProperty("player_command", rules.access().playerCommand());
        root.add("access", access);

        JsonObject offerRotation = new JsonObject();
        offerRotation.addProperty("enabled", rules.offerRotation().enabled());
        offerRotation.addProperty("auto_reveal_interval_days", rules.offerRotation().autoRevealIntervalDays());
        offerRotation.addProperty("auto_reveal_count", rules.offerRotation().autoRevealCount());
        offerRotation.addProperty("accept_deadline_days", rules.offerRotation().acceptDeadlineDays());
        offerRotation.addProperty("expired_offer_cooldown_days", rules.offerRotation().expiredOfferCooldownDays());
        root.add("offer_rotation", offerRotation);

        JsonArray sources = new JsonArray();
        for (SourceDefinition source : rules.sources().sources()) {
            JsonObject json = new JsonObject();
            json.addProperty("id", source.id());
            json.addProperty("displayName", source.displayName());
            json.addProperty("translationKey", source.translationKey());
            json.addProperty("weight", source.weight());
            json.addProperty("enabled", source.enabled());
            json.addProperty("color", source.colorHex());
            json.addProperty("icon", source.icon());
            sources.add(json);
        }
        root.add("sources", sources);
        // Writes with UTF-8, so non-ASCII display names round-trip. The writer is closed even if
        // serialization throws.
        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
    }

    /**
     * Always emits tiers "1" to "3". A tier missing from the map is written as 1.0.
     */
    private static JsonObject toJson(Map<Integer, Double> values) {
        JsonObject object = new JsonObject();
        for (int tier = 1; tier <= 3; tier++) {
            object.addProperty(String.valueOf(tier), values.getOrDefault(tier, 1.0D));
        }
        return object;
    }

    /**
     * Reads prefix-plus-tier keys from the tag. A missing key falls back to the current value, or
     * to the minimum if the current map lacks that tier, and the result is then clamped.
     */
    private static LinkedHashMap<Integer, Double> tierDoubleMap(CompoundTag data, String keyPrefix,
            Map<Integer, Double> fallback, double minimum, double maximum) {
        LinkedHashMap<Integer, Double> result = new LinkedHashMap<>();
        for (int tier = 1; tier <= 3; tier++) {
            double value = data.contains(keyPrefix + tier)
                    ? data.getDouble(keyPrefix + tier)
                    : fallback.getOrDefault(tier, minimum);
            result.put(tier, clamp(value, minimum, maximum));
        }
        return result;
    }

    /**
     * Bounds an int to minimum..maximum inclusive. The caller must pass minimum no greater than
     * maximum.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Same as the int version, except that NaN and infinities map to the minimum. For example,
     * positive infinity becomes minimum, not maximum.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Returns an empty throwaway object when the key is missing or not an object, so callers can
     * read through it and get every fallback.
     */
    private static JsonObject objectValue(JsonObject root, String key) {
        return root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * JSON null counts as absent. Other primitives are returned as their string form.
     */
    private static String stringValue(JsonObject json, String key, String fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    /**
     * A number with a fraction is truncated by Gson. A value that cannot convert, such as an
     * object or a non-numeric string, yields the fallback.
     */
    private static int integerValue(JsonObject json, String key, int fallback) {
        try {
            return json.has(key) ? json.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Conversion failures, such as an object, yield the fallback instead of aborting the load.
     */
    private static boolean booleanValue(JsonObject json, String key, boolean fallback) {
        try {
            return json.has(key) ? json.get(key).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A non-numeric or non-primitive value yields the fallback.
     */
    private static double doubleValue(JsonObject json, String key, double fallback) {
        try {
            return json.has(key) ? json.get(key).getAsDouble() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The leading # is optional. An empty, blank or non-hex value returns the fallback.
     */
    private static int parseColor(String value, int fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String clean = value.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        try {
            // Forces full opacity into the top byte. For example, "#D4A06E" becomes 0xFFD4A06E and
            // "12" becomes 0xFF000012. Eight hex digits above 7FFFFFFF overflow parseInt and fall
            // back.
            return 0xFF000000 | Integer.parseInt(clean, 16);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Immutable snapshot of all rules. Editors build a new instance rather than changing one.
     */
    public record CommissionRules(TimingRules timing, OpenCostSet openCosts, List<DirectedSlot> directedSlots,
                                  ItemRules items, AccessRules access, OfferRotationRules offerRotation,
                                  SourceSet sources) {
        /**
         * Holds a single directed slot built from DirectedSlot.defaults(), the entry
         * parseDirectedSlots uses as its fallback.
         */
        public static CommissionRules defaults() {
            return new CommissionRules(TimingRules.defaults(), OpenCostSet.defaults(), List.of(DirectedSlot.defaults()),
                    ItemRules.defaults(), AccessRules.defaults(), OfferRotationRules.defaults(), SourceSet.defaults());
        }
    }

    public record TimingRules(Map<Integer, Double> taskDurationDays, Map<Integer, Double> abandonPenaltyDays,
                              Map<Integer, Double> expiredPenaltyDays, Map<Integer, Double> completionCooldownDays) {
        /**
         * Tier 1..3 durations grow by 0.8 days per tier, while the penalties and the cooldown are
         * the same for every tier.
         */
        public static TimingRules defaults() {
            LinkedHashMap<Integer, Double> durations = new LinkedHashMap<>();
            durations.put(1, 0.8D);
            durations.put(2, 1.6D);
            durations.put(3, 2.4D);
            LinkedHashMap<Integer, Double> abandon = new LinkedHashMap<>();
            abandon.put(1, 0.5D);
            abandon.put(2, 0.5D);
            abandon.put(3, 0.5D);
            LinkedHashMap<Integer, Double> expired = new LinkedHashMap<>();
            expired.put(1, 0.4D);
            expired.put(2, 0.4D);
            expired.put(3, 0.4D);
            LinkedHashMap<Integer, Double> cooldown = new LinkedHashMap<>();
            cooldown.put(1, 0.2D);
            cooldown.put(2, 0.2D);
            cooldown.put(3, 0.2D);
            return new TimingRules(durations, abandon, expired, cooldown);
        }
    }

    /**
     * Item id in namespace:path form, plus a count of how many of that item a tier's open cost
     * takes.
     */
    public record OpenCostEntry(String itemId, int count) {
    }

    /**
     * Maps tiers 1..3 to open costs. Every writer in this class fills all three tiers.
     */
    public record OpenCostSet(Map<Integer, OpenCostEntry> openCosts) {
        public static OpenCostSet defaults() {
            LinkedHashMap<Integer, OpenCostEntry> defaults = new LinkedHashMap<>();
            defaults.put(1, new OpenCostEntry("minecraft:gold_ingot", 1));
            defaults.put(2, new OpenCostEntry("minecraft:gold_ingot", 2));
            defaults.put(3, new OpenCostEntry("minecraft:gold_ingot", 3));
            return new OpenCostSet(defaults);
        }

        public OpenCostEntry costForTier(int tier) {
            OpenCostEntry entry = openCosts.get(tier);
            // A tier missing from the map uses the built-in default for that tier. A tier outside
            // 1..3 yields null.
            return entry == null ? defaults().openCosts().get(tier) : entry;
        }
    }

    /**
     * The slot is a 1-based position, and the multiplier is kept at 1.0 or above by the parsers.
     * By default it is disabled at slot 5 with a multiplier of 1.5.
     */
    public record DirectedSlot(boolean enabled, int slot, double costMultiplier) {
        public static DirectedSlot defaults() {
            return new DirectedSlot(false, 5, 1.5D);
        }
    }

    /**
     * By default the dispatch token has a 5-second cooldown and the board is given on first join.
     */
    public record ItemRules(DispatchTokenRules dispatchToken, StarterItemRules starterItems) {
        public static ItemRules defaults() {
            return new ItemRules(new DispatchTokenRules(5), new StarterItemRules(true));
        }
    }

    /**
     * Seconds. Parsing keeps the value at 0 or above, and saveSettings caps it at 86400.
     */
    public record DispatchTokenRules(int useCooldownSeconds) {
    }

    public record StarterItemRules(boolean giveCommissionBoardOnFirstJoin) {
    }

    /**
     * Mode plus three independent toggles, all enabled by default with ALWAYS_AVAILABLE.
     */
    public record AccessRules(AccessMode mode, boolean inventoryButton, boolean hotkey, boolean playerCommand) {
        public static AccessRules defaults() {
            return new AccessRules(AccessMode.ALWAYS_AVAILABLE, true, true, true);
        }
    }

    /**
     * Each constant carries the lowercase id used in the JSON file.
     */
    public enum AccessMode {
        BOARD_REQUIRED("board_required"),
        ALWAYS_AVAILABLE("always_available"),
        UNLOCK_ONCE("unlock_once"),
        EXTERNAL_ONLY("external_only");

        private final String id;

        AccessMode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Trims and matches ignoring case, so " Unlock_Once " gives UNLOCK_ONCE.
         */
        public static AccessMode fromId(String id) {
            if (id != null) {
                for (AccessMode mode : values()) {
                    if (mode.id.equalsIgnoreCase(id.trim())) {
                        return mode;
                    }
                }
            }
            // Null or unknown ids land here, which is a different mode from the ALWAYS_AVAILABLE
            // used by AccessRules.defaults().
            return BOARD_REQUIRED;
        }
    }

    /**
     * Ordered list of source definitions. Several sources may share an id, because only saveSource
     * checks for duplicates.
     */
    public record SourceSet(List<SourceDefinition> sources) {
        public static SourceSet defaults() {
            // The first three defaults have translation keys and weights of 40, 40 and 20. The
            // fourth is disabled with weight 0 and no translation key, so its literal display name
            // is used.
            return new SourceSet(List.of(
                    new SourceDefinition("official", "官方", "task_source.tidalcommission.official", 40, true, 0xFFE8CF70, "minecraft:pufferfish"),
                    new SourceDefinition("folk", "民间", "task_source.tidalcommission.folk", 40, true, 0xFFD4A06E, "minecraft:emerald"),
                    new SourceDefinition("gray", "灰色组织", "task_source.tidalcommission.gray", 20, true, 0xFF8B8B82, "minecraft:ink_sac"),
                    new SourceDefinition("shipyard", "某某造船企业", "", 0, false, 0xFF6FA8DC, "minecraft:iron_ingot")));
        }

        /**
         * Normalizes the query through TaskSource.fromId before comparing and returns the first
         * match in list order, or null.
         */
        public SourceDefinition byId(String id) {
            String normalized = TaskSource.fromId(id).id();
            for (SourceDefinition source : sources) {
                if (source.id().equals(normalized)) {
                    return source;
                }
            }
            return null;
        }
    }

    public record SourceDefinition(String id, String displayName, String translationKey, int weight,
                                   boolean enabled, int color, String icon) {
        /**
         * Drops the alpha byte and prints six upper-case hex digits, for example 0xFFd4a06e gives
         * "#D4A06E", the form parseColor reads back.
         */
        public String colorHex() {
            return String.format("#%06X", color & 0xFFFFFF);
        }
    }

    /**
     * Outcome of saving or deleting a source. The detail carries the id on success and a reason or
     * error message on failure.
     */
    public record SourceSaveResult(boolean success, String messageKey, String detail) {
    }

    /**
     * Outcome of saveSettings. The detail is empty on success, and otherwise holds the rejected
     * item text or the error message.
     */
    public record ConfigSaveResult(boolean success, String messageKey, String detail) {
    }
}
