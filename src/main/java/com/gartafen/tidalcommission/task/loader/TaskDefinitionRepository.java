/*
 * Keeps the in-memory list of commission task definitions read from JSON files under the config
 * tasks folder, and serves id lookups, weighted random picks, and in-game editor reads, writes and
 * deletes over that list. Each reload seeds the config folder when it holds no JSON file, first
 * from datapack entries passed in and otherwise from task JSON found on the classpath or a fixed
 * resource list. It then runs the bundled prerequisite migration and parses every file through
 * parse and unavailableItemReason into the cached list. The cache, the load flag, the diagnostic
 * counters and the registry fields are static state shared by every public static method, and each
 * of those methods is synchronized on the class. Editor saves build a JSON tree, re-parse it with
 * the same loader rules, back up the old file, write the new one and reload.
 */
package com.gartafen.tidalcommission.task.loader;

import com.gartafen.tidalcommission.api.objective.CommissionObjectiveType;
import com.gartafen.tidalcommission.api.objective.CommissionObjectiveTypes;
import com.gartafen.tidalcommission.api.reward.CommissionRewardType;
import com.gartafen.tidalcommission.api.reward.CommissionRewardTypes;
import com.gartafen.tidalcommission.config.OpenCostConfig;
import com.gartafen.tidalcommission.config.SourceConfig;
import com.gartafen.tidalcommission.task.TaskItemData;
import com.gartafen.tidalcommission.task.model.TaskCost;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskObjectiveRules;
import com.gartafen.tidalcommission.task.model.TaskPrerequisiteRules;
import com.gartafen.tidalcommission.task.model.TaskRepeatRules;
import com.gartafen.tidalcommission.task.model.TaskRequirement;
import com.gartafen.tidalcommission.task.model.TaskReward;
import com.gartafen.tidalcommission.task.model.TaskRewardOption;
import com.gartafen.tidalcommission.task.model.TaskSource;
import com.gartafen.tidalcommission.task.model.TaskStageRules;
import com.gartafen.tidalcommission.task.model.TaskUnlockMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

public final class TaskDefinitionRepository {
    /**
     * Shared logger for warnings about skipped files and for the per-pick selection summaries.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Compact Gson used only for reading task JSON.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Pretty-printing Gson used for every file this class writes, so saved tasks stay readable by
     * hand.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String DATAPACK_TASK_DIRECTORY = "tidal_commission_tasks";
    /**
     * Classpath prefix of the bundled task JSON. The part of a resource name after this prefix
     * becomes the relative path under the config tasks folder when defaults are copied out.
     */
    private static final String TASK_ROOT = "data/tidalcommission/tidal_commission_tasks";
    /**
     * Thirty-six characters; randomEditorId draws 13 of them, giving names such as "editor_"
     * followed by 13 lowercase letters or digits.
     */
    private static final String EDITOR_ID_ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Subfolders probed one by one when the classpath root itself cannot be listed.
     */
    private static final List<String> TASK_SOURCE_DIRS = List.of("official", "folk", "gray");
    /**
     * The only folder tasks are loaded from. Bundled and datapack tasks become usable only after
     * they are copied here.
     */
    private static final Path CONFIG_TASK_ROOT = FMLPaths.CONFIGDIR.get()
            .resolve("tidalcommission")
            .resolve("tasks");
    /**
     * Mirrors the subfolder layout of the tasks folder, so a file at "folk/a.json" is backed up
     * under "backups/tasks/folk".
     */
    private static final Path CONFIG_TASK_BACKUP_ROOT = FMLPaths.CONFIGDIR.get()
            .resolve("tidalcommission")
            .resolve("backups")
            .resolve("tasks");
    /**
     * Number of newest backups kept for each task file name; older ones are deleted after each new
     * backup.
     */
    private static final int BACKUPS_PER_TASK = 10;
    /**
     * Resource names used only when every discovery strategy in discoverTaskResources found
     * nothing.
     */
    private static final List<String> FALLBACK_RESOURCES = List.of(
            TASK_ROOT + "/official/official_t1_lighthouse_wicks_01.json",
            TASK_ROOT + "/official/official_t2_breakwater_bolts_01.json",
            TASK_ROOT + "/official/official_t3_clocktower_replacement_01.json",
            TASK_ROOT + "/folk/folk_t1_bread_relief_01.json",
            TASK_ROOT + "/folk/folk_t2_pumpkin_shipment_01.json",
            TASK_ROOT + "/folk/folk_t3_rail_market_01.json",
            TASK_ROOT + "/gray/gray_t1_quiet_powder_01.json",
            TASK_ROOT + "/gray/gray_t2_slime_seals_01.json",
            TASK_ROOT + "/gray/gray_t3_obsidian_cache_01.json",
            TASK_ROOT + "/official/official_t1_drowned_patrol_08.json",
            TASK_ROOT + "/official/official_t2_swamp_survey_09.json",
            TASK_ROOT + "/official/official_t3_guardian_clearance_08.json",
            TASK_ROOT + "/folk/folk_t1_zombie_watch_09.json",
            TASK_ROOT + "/folk/folk_t2_pillager_relief_09.json",
            TASK_ROOT + "/folk/folk_t3_deep_dark_search_07.json",
            TASK_ROOT + "/gray/gray_t1_beach_contact_05.json",
            TASK_ROOT + "/gray/gray_t2_enderman_trace_04.json",
            TASK_ROOT + "/gray/gray_t3_fortress_contract_04.json"
    );
    /**
     * Replaced as a whole on each reload with the unmodifiable list from loadConfigDefinitions, so
     * readers never see a list that is half filled.
     */
    private static List<TaskDefinition> cached = List.of();
    /**
     * False until the first reload; all() and configDiagnostics use it to load lazily on first
     * use.
     */
    private static boolean loaded;
    /**
     * Counters from the most recent loadConfigDefinitions run, reported through configDiagnostics.
     */
    private static int lastConfigTaskFileCount;
    private static int lastConfigTaskLoadedCount;
    private static int lastConfigTaskSkippedCount;
    /**
     * One shared random source for the source and task rolls; access goes through the synchronized
     * public methods.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Trace log under the working directory; it is emptied at every reload and appended to during
     * loading and selection.
     */
    private static final Path TRACE_PATH = Paths.get(
            System.getProperty("user.dir"),
            "run", "logs", "tidalcommission_task_trace.log");

    private TaskDefinitionRepository() {
    }

    /**
     * Plain reload without datapack input. Order matters: defaults must exist on disk before
     * loadConfigDefinitions walks the folder, and loaded is set only after cached holds the new
     * list.
     */
    public static synchronized void reload() {
        resetTrace();
        // Null means an empty folder can be seeded only from bundled resources.
        ensureConfigDefaults(null);
        cached = loadConfigDefinitions();
        warnIfConfigTasksUnavailable(cached);
        loaded = true;
        LOGGER.info("[tidalcommission] task repo reloaded: {} tasks", cached.size());
    }

    /**
     * Datapack reload path. It stores the registries but marks tags as not ready, so
     * registryProvider returns null and loading runs without registry-backed checks until
     * reloadAfterTagsUpdated runs.
     */
    public static synchronized void reloadFromDatapack(Map<ResourceLocation, JsonElement> resources,
                                                       HolderLookup.Provider registries) {
        reloadRegistries = registries;
        // With this false, unavailableItemReason also skips the component check, because component
        // data parsed without registries may be empty.
        registryTagsReady = false;
        resetTrace();
        // The datapack entries are written to the config folder only when it has no task JSON at
        // all; otherwise they are ignored here.
        ensureConfigDefaults(resources);
        cached = loadConfigDefinitions();
        warnIfConfigTasksUnavailable(cached);
        loaded = true;
        trace("final config loaded tasks=" + cached.size());
        LOGGER.info("[tidalcommission] config task repo reloaded: {} tasks", cached.size());
    }

    /**
     * Registries from the last datapack reload, tag update or editor save; registryProvider falls
     * back to them when no running server is found.
     */
    private static HolderLookup.Provider reloadRegistries;
    /**
     * Set only by reloadAfterTagsUpdated and cleared by reloadFromDatapack; it gates every
     * registry lookup during parsing and validation.
     */
    private static boolean registryTagsReady;

    /**
     * Second reload once tags are bound. Registry-aware target validation and component parsing
     * now run, so tasks that loaded earlier may be skipped now, and the reverse.
     */
    public static synchronized void reloadAfterTagsUpdated(HolderLookup.Provider registries) {
        reloadRegistries = registries;
        registryTagsReady = true;
        reload();
    }

    /**
     * Lazily loads on first call and then returns the shared unmodifiable list without copying.
     */
    public static synchronized List<TaskDefinition> all() {
        if (!loaded) {
            reload();
        }
        return cached;
    }

    /**
     * The argument goes through TaskSource.fromId, as the source of each definition did in parse,
     * so both sides compare the same normalized id.
     */
    public static synchronized int taskCountForSource(String sourceId) {
        String normalized = TaskSource.fromId(sourceId).id();
        int count = 0;
        for (TaskDefinition definition : all()) {
            if (definition.source().id().equals(normalized)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first definition in load order whose id matches, accepting the short
     * namespace:name form through matchesId. Blank or null ids return null without loading.
     */
    public static synchronized TaskDefinition byId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        for (TaskDefinition definition : all()) {
            if (matchesId(id, definition.id())) {
                return definition;
            }
        }
        return null;
    }

    /**
     * Loads first if needed, so the counts never describe a load that has not happened.
     */
    public static synchronized ConfigDiagnostics configDiagnostics() {
        if (!loaded) {
            reload();
        }
        return new ConfigDiagnostics(lastConfigTaskFileCount, lastConfigTaskLoadedCount, lastConfigTaskSkippedCount);
    }

    /**
     * Save path for the simple editor form with a single objective, one reward item and an
     * explicit cost. A payload that carries a "requirements" list goes to saveAdvancedEditorTask
     * instead. Validation failures return a failed result with a detail string and write nothing;
     * on success the file is written, the repository reloads, and the detail is the path relative
     * to the tasks folder.
     */
    public static synchronized EditorSaveResult saveEditorTask(ServerPlayer player, CompoundTag data) {
        // Stored so that a later registryProvider call without a running server still has
        // registries to use.
        reloadRegistries = player.registryAccess();
        if (data.contains("requirements", Tag.TAG_LIST)) {
            return saveAdvancedEditorTask(player, data);
        }
        String source = clean(data.getString("source"), "official");
        // Tier and stars are forced into 1..3; a missing tag reads as 0 and becomes 1.
        int tier = clamp(data.getInt("tier"), 1, 3);
        int stars = clamp(data.getInt("stars"), 1, 3);
        int weight = Math.max(1, data.getInt("weight"));
        double duration = Math.max(0.0, data.getDouble("duration"));
        String brief = clean(data.getString("brief"), "");
        // The full description defaults to the brief text when it is left blank.
        String full = clean(data.getString("full"), brief);
        // Backslashes become slashes so a Windows-style path from the client resolves the same way
        // in resolveConfigTaskFile.
        String editFile = clean(data.getString("editFile"), "").replace('\\', '/');
        String requirementType = normalizedRequirementType(data.getString("requirementType"));
        String requirementItem = clean(data.getString("requirementItem"), "");
        CommissionObjectiveType objectiveType = CommissionObjectiveTypes.find(requirementType).orElse(null);
        if (objectiveType == null) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed",
                    "unknown objective type or missing add-on " + requirementType);
        }
        // Types that cannot match components always save as ITEM_ONLY, whatever mode the client
        // sent.
        TaskRequirement.MatchMode requirementMatchMode = objectiveType.supportsComponentMatching()
                ? TaskRequirement.MatchMode.fromId(data.getString("requirementMatchMode"))
                : TaskRequirement.MatchMode.ITEM_ONLY;
        CompoundTag requirementStackData = data.contains("requirementStackData")
                ? data.getCompound("requirementStackData").copy()
                : new CompoundTag();
        // When no cost item or count is given, the cost configured for the tier is used.
        OpenCostConfig.OpenCostEntry configuredCost = OpenCostConfig.get().costForTier(tier);
        String costItem = clean(data.getString("costItem"), configuredCost.itemId());
        String rewardItem = clean(data.getString("rewardItem"), "");
        int requirementCount = objectiveType.supportsCount() ? Math.max(1, data.getInt("requirementCount")) : 1;
        // An explicit costCount of 0 or less becomes 1; only a missing key falls back to the
        // configured count.
        int costCount = data.contains("costCount") ? Math.max(1, data.getInt("costCount")) : configuredCost.count();
        int rewardMin = Math.max(1, data.getInt("rewardMin"));
        // rewardMax is lifted to rewardMin, for example min 3 and max 1 save as [3, 3].
        int rewardMax = Math.max(rewardMin, data.getInt("rewardMax"));

        boolean editing = !editFile.isBlank();
        // A new task gets a fresh random file name under editor/, and an edit keeps its existing
        // relative path.
        String taskPath = editing ? editFile : nextEditorTaskPath();
        // Drops the ".json" suffix so the fallback id mirrors the file: "editor_abc.json" gives
        // "tidalcommission:editor_abc", and "folk/bread.json" gives "tidalcommission:folk/bread".
        String idFallbackPath = taskPath.substring(0, taskPath.length() - ".json".length());
        ResourceLocation id = ResourceLocation.tryParse(clean(data.getString("id"),
                "tidalcommission:" + idFallbackPath));
        if (id == null || brief.isBlank()) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed",
                    "invalid id or brief");
        }
        Optional<String> targetError = objectiveType.validateTarget(requirementItem, player.registryAccess());
        if (targetError.isPresent()) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed", targetError.get());
        }
        // Component matching needs a stored item template. When the client names an inventory
        // slot, the stack in that slot is snapshotted again, and it must still be the named item
        // or the save fails.
        if (requirementMatchMode != TaskRequirement.MatchMode.ITEM_ONLY) {
            int slot = data.contains("requirementSlot") ? data.getInt("requirementSlot") : -1;
            if (slot >= 0 && slot < player.getInventory().getContainerSize()) {
                ItemStack selected = player.getInventory().getItem(slot);
                ResourceLocation selectedId = selected.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(selected.getItem());
                if (selectedId != null && selectedId.toString().equals(requirementItem)) {
                    requirementStackData = TaskItemData.saveTemplate(selected, player.registryAccess());
                } else {
                    return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed",
                            "selected requirement item changed");
                }
            }
            // Whether it came from the slot or from the payload, the template must decode to the
            // same item as the requirement target, otherwise there is nothing valid to compare
            // against.
            ItemStack template = TaskItemData.loadTemplate(requirementStackData, player.registryAccess());
            ResourceLocation templateId = template.isEmpty()
                    ? null
                    : BuiltInRegistries.ITEM.getKey(template.getItem());
            if (templateId == null || !templateId.toString().equals(requirementItem)) {
                return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed",
                        "select the requirement item again for component matching");
            }
        } else {
            // Item-only requirements keep no stack data, so no components block is written.
            requirementStackData = new CompoundTag();
        }
        // Both the cost item and the reward item must be registered items; the check goes through
        // itemExists.
        if (!itemExists(costItem)) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed", "missing cost " + costItem);
        }
        if (!itemExists(rewardItem)) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed", "missing reward " + rewardItem);
        }

        // The editor form has no stage-rule fields, so an edited file keeps its existing
        // stage_rules block instead of losing it on save.
        JsonObject preservedStageRules = editing ? existingStageRules(taskPath) : null;
        // The JSON built here uses the same keys parse reads, so the saved file reloads into the
        // same definition.
        JsonObject root = new JsonObject();
        root.addProperty("id", id.toString());
        root.addProperty("tier", tier);
        root.addProperty("source", source);
        root.addProperty("stars", stars);
        root.addProperty("brief_description", brief);
        root.addProperty("full_description", full);
        root.addProperty("weight", weight);
        root.addProperty("duration", duration);

        JsonObject requirements = new JsonObject();
        requirements.addProperty("type", requirementType);
        requirements.addProperty("target", requirementItem);
        requirements.addProperty("count", requirementCount);
        if (requirementMatchMode != TaskRequirement.MatchMode.ITEM_ONLY) {
            requirements.addProperty("match_mode", requirementMatchMode.id());
            requirements.add("components", TaskItemData.componentsJson(requirementStackData, player.registryAccess()));
        }
        root.add("requirements", requirements);

        JsonObject primaryCost = new JsonObject();
        primaryCost.addProperty("item", costItem);
        primaryCost.addProperty("count", costCount);
        JsonObject acceptCost = new JsonObject();
        acceptCost.add("primary", primaryCost);
        root.add("accept_cost", acceptCost);

        // Reward counts are written as a [min, max] array, the range form parseReward reads.
        JsonArray rewardCount = new JsonArray();
        rewardCount.add(rewardMin);
        rewardCount.add(rewardMax);
        JsonObject primaryReward = new JsonObject();
        primaryReward.addProperty("item", rewardItem);
        primaryReward.add("count", rewardCount);
        JsonObject rewards = new JsonObject();
        rewards.add("primary", primaryReward);
        rewards.add("extras", new JsonArray());
        root.add("rewards", rewards);
        if (preservedStageRules != null) {
            root.add("stage_rules", preservedStageRules);
        }

        // The built tree is parsed and validated exactly as a loaded file would be, so a save that
        // reports success would also load.
        TaskDefinition parsed = parse(root);
        String unavailable = unavailableItemReason(parsed);
        if (parsed == null || unavailable != null) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed",
                    unavailable == null ? "invalid task" : unavailable);
        }
        try {
            // Edits resolve through resolveConfigTaskFile, which yields null for bad names; new
            // tasks go under the editor/ subfolder.
            Path target = editing
                    ? resolveConfigTaskFile(taskPath)
                    : CONFIG_TASK_ROOT.resolve("editor").resolve(taskPath).normalize();
            // The target must stay under the tasks folder and end in .json before anything is
            // written.
            if (target == null || !target.startsWith(CONFIG_TASK_ROOT.normalize())
                    || !target.toString().endsWith(".json")) {
                return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed", "invalid path");
            }
            Files.createDirectories(target.getParent());
            // The old content is backed up before it is overwritten; for a new file backupTaskFile
            // does nothing.
            backupTaskFile(target);
            Files.writeString(target, PRETTY_GSON.toJson(root), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            // Reload so the cache and the diagnostics reflect the file just written.
            reload();
            return new EditorSaveResult(true, "command.tidalcommission.editor_saved",
                    CONFIG_TASK_ROOT.normalize().relativize(target).toString().replace('\\', '/'));
        } catch (IOException exception) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed", exception.getMessage());
        }
    }

    /**
     * Save path for the advanced editor: several objectives, objective logic, base rewards plus
     * choice options, repeat rules, prerequisites and unlock mode. The accept cost always comes
     * from the config for the tier. The first failing check returns at once, before any file is
     * touched.
     */
    private static EditorSaveResult saveAdvancedEditorTask(ServerPlayer player, CompoundTag data) {
        String source = clean(data.getString("source"), "official");
        int tier = clamp(data.getInt("tier"), 1, 3);
        int stars = clamp(data.getInt("stars"), 1, 3);
        int weight = Math.max(1, data.getInt("weight"));
        double duration = Math.max(0.0, data.getDouble("duration"));
        String brief = clean(data.getString("brief"), "");
        String full = clean(data.getString("full"), brief);
        String editFile = clean(data.getString("editFile"), "").replace('\\', '/');
        boolean editing = !editFile.isBlank();
        String taskPath = editing ? editFile : nextEditorTaskPath();
        String idFallbackPath = taskPath.substring(0, taskPath.length() - ".json".length());
        ResourceLocation id = ResourceLocation.tryParse(clean(data.getString("id"),
                "tidalcommission:" + idFallbackPath));
        if (id == null || brief.isBlank()) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed",
                    "invalid id or brief");
        }

        // Entries of any type other than compound are not returned.
        ListTag requirementTags = data.getList("requirements", Tag.TAG_COMPOUND);
        // A save needs at least one compound entry in the list.
        if (requirementTags.isEmpty()) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed",
                    "at least one objective is required");
        }
        JsonArray requirementJson = new JsonArray();
        // Each objective is checked on its own; the first unknown type or bad target aborts the
        // whole save.
        for (int i = 0; i < requirementTags.size(); i++) {
            CompoundTag requirementTag = requirementTags.getCompound(i);
            String typeId = normalizedRequirementType(requirementTag.getString("type"));
            CommissionObjectiveType type = CommissionObjectiveTypes.find(typeId).orElse(null);
            if (type == null) {
                return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed",
                        "unknown objective type " + typeId);
            }
            String target = clean(requirementTag.getString("target"), "");
            Optional<String> targetError = type.validateTarget(target, player.registryAccess());
            if (targetError.isPresent()) {
                return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed", targetError.get());
            }

            JsonObject json = new JsonObject();
            json.addProperty("type", typeId);
            json.addProperty("target", target);
            // Types without counts always store 1; other types store at least 1.
            json.addProperty("count", type.supportsCount() ? Math.max(1, requirementTag.getInt("count")) : 1);
            String display = requirementTag.getString("display");
            if (!display.isBlank()) {
                json.addProperty("display", display);
            }
            // Delivery mode is written only for item and item-tag targets; other kinds omit it and
            // load with the parser default.
            if (type.targetKind() == CommissionObjectiveType.TargetKind.ITEM
                    || type.targetKind() == CommissionObjectiveType.TargetKind.ITEM_TAG) {
                json.addProperty("delivery_mode", TaskRequirement.DeliveryMode.fromId(
                        requirementTag.getString("deliveryMode")).id());
            }
            TaskRequirement.MatchMode matchMode = type.supportsComponentMatching()
                    ? TaskRequirement.MatchMode.fromId(requirementTag.getString("matchMode"))
                    : TaskRequirement.MatchMode.ITEM_ONLY;
            if (matchMode != TaskRequirement.MatchMode.ITEM_ONLY) {
                CompoundTag stackData = requirementTag.contains("itemStackData")
                        ? requirementTag.getCompound("itemStackData").copy()
                        : new CompoundTag();
                // A missing slot key reads as 0, so inventory slot 0 is checked. Unlike the simple
                // path, a slot holding another item does not fail the save; the stored
                // itemStackData is used instead.
                int slot = requirementTag.getInt("slot");
                if (slot >= 0 && slot < player.getInventory().getContainerSize()) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    ResourceLocation stackId = stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
                    if (stackId != null && stackId.toString().equals(target)) {
                        stackData = TaskItemData.saveTemplate(stack, player.registryAccess());
                    }
                }
                // The template must still decode to the objective's target item, otherwise the
                // save fails and asks for the item to be selected again.
                ItemStack template = TaskItemData.loadTemplate(stackData, player.registryAccess());
                ResourceLocation templateId = template.isEmpty()
                        ? null
                        : BuiltInRegistries.ITEM.getKey(template.getItem());
                if (templateId == null || !templateId.toString().equals(target)) {
                    return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed",
                            "select objective item again for component matching");
                }
                json.addProperty("match_mode", matchMode.id());
                json.add("components", TaskItemData.componentsJson(stackData, player.registryAccess()));
            }
            requirementJson.add(json);
        }

        // The first base reward becomes the primary reward and any later ones become extras, the
        // layout parse expects.
        ListTag rewardTags = data.getList("baseRewards", Tag.TAG_COMPOUND);
        JsonObject rewardsJson = new JsonObject();
        if (!rewardTags.isEmpty()) {
            rewardsJson.add("primary", editorRewardJson(rewardTags.getCompound(0)));
            JsonArray extras = new JsonArray();
            for (int i = 1; i < rewardTags.size(); i++) {
                extras.add(editorRewardJson(rewardTags.getCompound(i)));
            }
            rewardsJson.add("extras", extras);
        }
        JsonArray options = new JsonArray();
        ListTag optionTags = data.getList("rewardOptions", Tag.TAG_COMPOUND);
        // Options without rewards are skipped. The default option id uses the position in the
        // payload, so if the second option is empty, the third is named option_3.
        for (int i = 0; i < optionTags.size(); i++) {
            CompoundTag optionTag = optionTags.getCompound(i);
            ListTag optionRewardTags = optionTag.getList("rewards", Tag.TAG_COMPOUND);
            if (optionRewardTags.isEmpty()) {
                continue;
            }
            JsonObject option = new JsonObject();
            option.addProperty("id", clean(optionTag.getString("id"), "option_" + (i + 1)));
            if (!optionTag.getString("display").isBlank()) {
                option.addProperty("display", optionTag.getString("display"));
            }
            JsonArray optionRewards = new JsonArray();
            for (int rewardIndex = 0; rewardIndex < optionRewardTags.size(); rewardIndex++) {
                optionRewards.add(editorRewardJson(optionRewardTags.getCompound(rewardIndex)));
            }
            option.add("rewards", optionRewards);
            options.add(option);
        }
        if (!options.isEmpty()) {
            rewardsJson.add("options", options);
            // The choice count is kept between 1 and the number of options: with 3 options a
            // request of 5 saves 3, and a request of 0 saves 1.
            rewardsJson.addProperty("choose", Math.min(options.size(),
                    Math.max(1, data.getInt("rewardChoiceCount"))));
        }
        // A task needs either a base reward or at least one option, the same rule parse enforces.
        if (rewardTags.isEmpty() && options.isEmpty()) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed",
                    "at least one reward or reward option is required");
        }

        OpenCostConfig.OpenCostEntry configuredCost = OpenCostConfig.get().costForTier(tier);
        JsonObject cost = new JsonObject();
        cost.addProperty("item", configuredCost.itemId());
        cost.addProperty("count", configuredCost.count());
        JsonObject acceptCost = new JsonObject();
        acceptCost.add("primary", cost);

        JsonObject root = new JsonObject();
        root.addProperty("id", id.toString());
        root.addProperty("tier", tier);
        root.addProperty("source", source);
        root.addProperty("stars", stars);
        root.addProperty("brief_description", brief);
        root.addProperty("full_description", full);
        root.addProperty("weight", weight);
        root.addProperty("duration", duration);
        // A single objective is written as an object and several as an array; parseRequirements
        // accepts both.
        root.add("requirements", requirementJson.size() == 1 ? requirementJson.get(0) : requirementJson);
        JsonObject objectiveLogic = new JsonObject();
        objectiveLogic.addProperty("mode", TaskObjectiveRules.Mode.fromId(data.getString("objectiveMode")).id());
        // The editor stores at least 1 here, while parseObjectiveRules would accept 0 from a
        // hand-written file.
        objectiveLogic.addProperty("required", Math.max(1, data.getInt("objectiveRequired")));
        root.add("objective_logic", objectiveLogic);
        root.add("accept_cost", acceptCost);
        root.add("rewards", rewardsJson);
        JsonObject repeat = new JsonObject();
        repeat.addProperty("mode", TaskRepeatRules.Mode.fromId(data.getString("repeatMode")).id());
        // Negative cooldowns and completion limits are raised to 0.
        repeat.addProperty("cooldown_seconds", Math.max(0L, data.getLong("repeatCooldownSeconds")));
        repeat.addProperty("max_completions", Math.max(0, data.getInt("repeatMaxCompletions")));
        root.add("repeat", repeat);
        JsonArray prerequisites = new JsonArray();
        for (String prerequisite : nbtStrings(data.getList("prerequisites", Tag.TAG_STRING))) {
            prerequisites.add(prerequisite);
        }
        if (!prerequisites.isEmpty()) {
            root.add("prerequisites", prerequisites);
        }
        TaskUnlockMode unlockMode = TaskUnlockMode.fromId(data.getString("unlockMode"));
        // RANDOM is omitted from the file because parse falls back to "random" when the key is
        // absent.
        if (unlockMode != TaskUnlockMode.RANDOM) {
            root.addProperty("unlock_mode", unlockMode.id());
        }
        // Dependency graph of the currently loaded tasks; if two entries share an id, the first
        // one's prerequisites are kept.
        Map<String, List<String>> dependencyGraph = all().stream().collect(Collectors.toMap(
                TaskDefinition::id,
                TaskDefinition::prerequisites,
                (first, second) -> first));
        // The candidate id and its prerequisite list are checked against the graph; a reported
        // issue returns its own message key and the task id it names.
        TaskPrerequisiteRules.Issue dependencyIssue = TaskPrerequisiteRules.validate(
                id.toString(), nbtStrings(data.getList("prerequisites", Tag.TAG_STRING)), dependencyGraph);
        if (dependencyIssue != null) {
            return new EditorSaveResult(false, dependencyIssue.messageKey(), dependencyIssue.taskId());
        }

        // As in the simple path, stage_rules from the file being edited are carried over
        // unchanged.
        JsonObject preservedStageRules = editing ? existingStageRules(taskPath) : null;
        if (preservedStageRules != null) {
            root.add("stage_rules", preservedStageRules);
        }
        // Final parse and availability check, identical to loading, before anything is written.
        TaskDefinition parsed = parse(root);
        String unavailable = unavailableItemReason(parsed);
        if (parsed == null || unavailable != null) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed",
                    unavailable == null ? "invalid task" : unavailable);
        }
        try {
            // Path resolution, backup, write and reload follow the same steps as saveEditorTask.
            Path target = editing
                    ? resolveConfigTaskFile(taskPath)
                    : CONFIG_TASK_ROOT.resolve("editor").resolve(taskPath).normalize();
            if (target == null || !target.startsWith(CONFIG_TASK_ROOT.normalize())
                    || !target.toString().endsWith(".json")) {
                return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed", "invalid path");
            }
            Files.createDirectories(target.getParent());
            backupTaskFile(target);
            Files.writeString(target, PRETTY_GSON.toJson(root), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            reload();
            return new EditorSaveResult(true, "command.tidalcommission.editor_saved",
                    CONFIG_TASK_ROOT.normalize().relativize(target).toString().replace('\\', '/'));
        } catch (IOException exception) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_save_failed", exception.getMessage());
        }
    }

    /**
     * Turns one reward from the editor payload into reward JSON. The target goes under the key
     * parseReward reads first for that type: "command" for commands, "item" for items, "target"
     * otherwise. A blank type becomes "item".
     */
    private static JsonObject editorRewardJson(CompoundTag tag) {
        String type = CommissionRewardTypes.normalize(tag.getString("type"));
        if (type.isBlank()) {
            type = "item";
        }
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        String target = tag.getString("target");
        if ("command".equals(type)) {
            json.addProperty("command", target);
        } else if ("item".equals(type)) {
            json.addProperty("item", target);
        } else if (!target.isBlank()) {
            json.addProperty("target", target);
        }
        // The count is saved as a [min, max] array with min at least 1 and max at least min; min 0
        // and max 0 save as [1, 1].
        int min = Math.max(1, tag.getInt("min"));
        int max = Math.max(min, tag.getInt("max"));
        JsonArray count = new JsonArray();
        count.add(min);
        count.add(max);
        json.add("count", count);
        if (!tag.getString("display").isBlank()) {
            json.addProperty("display", tag.getString("display"));
        }
        return json;
    }

    /**
     * Trims each entry and drops blank ones but keeps duplicates and case, unlike stringList,
     * which lowercases and de-duplicates.
     */
    private static List<String> nbtStrings(ListTag tag) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < tag.size(); i++) {
            String value = tag.getString(i).trim();
            if (!value.isBlank()) {
                result.add(value);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Starting data for a new editor session: only the prerequisite catalog, so the client can
     * offer existing tasks as dependencies.
     */
    public static synchronized CompoundTag newEditorTaskDataTag() {
        CompoundTag data = new CompoundTag();
        data.put("prerequisiteCatalog", prerequisiteCatalogTag());
        return data;
    }

    /**
     * Built from the loaded cache, so only tasks that passed loading and availability checks
     * appear, each with its current prerequisites.
     */
    private static ListTag prerequisiteCatalogTag() {
        ListTag catalog = new ListTag();
        for (TaskDefinition definition : all()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", definition.id());
            entry.putString("brief", definition.briefDescription());
            entry.putString("source", definition.source().id());
            entry.putInt("tier", definition.tier());
            entry.putString("unlockMode", definition.unlockMode().id());
            ListTag dependencies = new ListTag();
            for (String id : definition.prerequisites()) {
                dependencies.add(StringTag.valueOf(id));
            }
            entry.put("prerequisites", dependencies);
            catalog.add(entry);
        }
        return catalog;
    }

    /**
     * Data for the editor's task list. It walks the tasks folder directly rather than reading the
     * cache, so any file that parses is listed, even one skipped at load for an unavailable item
     * or a duplicate id.
     */
    public static synchronized CompoundTag editorTaskSummariesTag() {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        Path configRoot = CONFIG_TASK_ROOT.normalize();
        if (Files.exists(configRoot)) {
            try (Stream<Path> paths = Files.walk(configRoot)) {
                // The suffix check here is case-sensitive, unlike loadConfigDefinitions, so a file
                // ending in ".JSON" loads but does not appear in this list.
                paths.filter(path -> path.toString().endsWith(".json")).sorted().forEach(path -> {
                    try {
                        JsonObject json = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), JsonObject.class);
                        TaskDefinition definition = parse(json);
                        if (definition != null) {
                            CompoundTag summaryTag = new CompoundTag();
                            summaryTag.putString("file", configRoot.relativize(path.normalize()).toString().replace('\\', '/'));
                            summaryTag.putString("id", definition.id());
                            summaryTag.putString("source", definition.source().id());
                            summaryTag.putInt("tier", definition.tier());
                            summaryTag.putString("brief", definition.briefDescription());
                            // The summary shows only the first requirement, formatted as
                            // type:target xcount.
                            summaryTag.putString("need", definition.requirement().type() + ":"
                                    + definition.requirement().target() + " x" + definition.requirement().count());
                            // Tasks without a primary reward are summarized by their choice count
                            // over the number of options, for example "choose 1/3".
                            if (definition.primaryReward() != null) {
                                summaryTag.putString("reward", definition.primaryReward().itemId() + " x"
                                        + definition.primaryReward().minCount() + "~"
                                        + definition.primaryReward().maxCount());
                            } else {
                                summaryTag.putString("reward", "choose " + definition.rewardChoiceCount()
                                        + "/" + definition.rewardOptions().size());
                            }
                            list.add(summaryTag);
                        }
                    } catch (Exception ignored) {
                    }
                });
            } catch (IOException ignored) {
            }
        }
        root.put("tasks", list);
        root.put("prerequisiteCatalog", prerequisiteCatalogTag());
        root.put("taskLines", TaskLineRepository.editorTags());
        ListTag sources = new ListTag();
        // Each source's taskCount is counted from the file summaries above, not from the loaded
        // cache.
        for (SourceConfig.SourceDefinition source : SourceConfig.get().sources()) {
            CompoundTag sourceTag = new CompoundTag();
            sourceTag.putString("id", source.id());
            sourceTag.putString("displayName", source.displayName());
            sourceTag.putString("translationKey", source.translationKey());
            sourceTag.putInt("weight", source.weight());
            sourceTag.putBoolean("enabled", source.enabled());
            sourceTag.putInt("color", source.color());
            sourceTag.putString("colorHex", source.colorHex());
            sourceTag.putString("icon", source.icon());
            int taskCount = 0;
            for (int i = 0; i < list.size(); i++) {
                if (source.id().equals(list.getCompound(i).getString("source"))) {
                    taskCount++;
                }
            }
            sourceTag.putInt("taskCount", taskCount);
            sources.add(sourceTag);
        }
        root.put("sources", sources);
        ListTag objectiveTypes = new ListTag();
        for (CommissionObjectiveType type : CommissionObjectiveTypes.values()) {
            CompoundTag objectiveTypeTag = new CompoundTag();
            objectiveTypeTag.putString("id", type.serializedId());
            objectiveTypeTag.putString("translationKey", type.translationKey());
            objectiveTypeTag.putString("categoryKey", type.category().translationKey());
            objectiveTypeTag.putString("targetKind", type.targetKind().name().toLowerCase(Locale.ROOT));
            objectiveTypeTag.putBoolean("supportsCount", type.supportsCount());
            objectiveTypeTag.putBoolean("supportsComponents", type.supportsComponentMatching());
            // Objective types whose serialized id has no namespace separator are reported as built
            // in.
            objectiveTypeTag.putBoolean("builtin", !type.serializedId().contains(":"));
            objectiveTypes.add(objectiveTypeTag);
        }
        root.put("objectiveTypes", objectiveTypes);
        ListTag rewardTypes = new ListTag();
        for (CommissionRewardType type : CommissionRewardTypes.values()) {
            CompoundTag rewardTypeTag = new CompoundTag();
            rewardTypeTag.putString("id", type.serializedId());
            rewardTypeTag.putString("translationKey", type.translationKey());
            rewardTypeTag.putString("targetKind", type.targetKind().name().toLowerCase(Locale.ROOT));
            // Only the item, experience and command reward types are flagged as built in.
            rewardTypeTag.putBoolean("builtin", "item".equals(type.serializedId())
                    || "experience".equals(type.serializedId())
                    || "command".equals(type.serializedId()));
            rewardTypes.add(rewardTypeTag);
        }
        root.put("rewardTypes", rewardTypes);
        return root;
    }

    /**
     * Loads one config file back into the editor payload both editors read. The single-requirement
     * fields feed the simple form and the lists feed the advanced form. Failures come back as an
     * "error" key instead of an exception.
     */
    public static synchronized CompoundTag editorTaskDataTag(String fileName) {
        CompoundTag tag = new CompoundTag();
        // Names that fail resolveConfigTaskFile are reported the same way as missing files.
        Path target = resolveConfigTaskFile(fileName);
        if (target == null || !Files.exists(target)) {
            tag.putString("error", "not found");
            return tag;
        }
        try {
            JsonObject json = GSON.fromJson(Files.readString(target, StandardCharsets.UTF_8), JsonObject.class);
            TaskDefinition definition = parse(json);
            if (definition == null) {
                tag.putString("error", "invalid task");
                return tag;
            }
            // editFile is the path relative to the tasks folder, which saveEditorTask later
            // resolves to the same file.
            tag.putString("editFile", CONFIG_TASK_ROOT.normalize().relativize(target).toString().replace('\\', '/'));
            tag.putString("id", definition.id());
            tag.putString("source", definition.source().id());
            tag.putInt("tier", definition.tier());
            tag.putInt("stars", definition.stars());
            tag.putInt("weight", definition.weight());
            tag.putDouble("duration", definition.duration());
            tag.putString("brief", definition.briefDescription());
            tag.putString("full", definition.fullDescription());
            tag.putString("requirementType", definition.requirement().type());
            tag.putString("requirementItem", definition.requirement().target());
            tag.putInt("requirementCount", definition.requirement().count());
            tag.putString("requirementMatchMode", definition.requirement().matchMode().id());
            if (!definition.requirement().itemStackData().isEmpty()) {
                tag.put("requirementStackData", definition.requirement().itemStackData());
            }
            if (definition.primaryReward() != null) {
                tag.putString("rewardItem", definition.primaryReward().itemId());
                tag.putInt("rewardMin", definition.primaryReward().minCount());
                tag.putInt("rewardMax", definition.primaryReward().maxCount());
            }
            ListTag requirements = new ListTag();
            for (TaskRequirement requirement : definition.requirements()) {
                CompoundTag requirementTag = new CompoundTag();
                requirementTag.putString("type", requirement.type());
                requirementTag.putString("target", requirement.target());
                requirementTag.putInt("count", requirement.count());
                requirementTag.putString("display", requirement.display());
                requirementTag.putString("matchMode", requirement.matchMode().id());
                requirementTag.putString("deliveryMode", requirement.deliveryMode().id());
                if (!requirement.itemStackData().isEmpty()) {
                    requirementTag.put("itemStackData", requirement.itemStackData());
                }
                requirements.add(requirementTag);
            }
            tag.put("requirements", requirements);
            tag.putString("objectiveMode", definition.objectiveRules().mode().id());
            tag.putInt("objectiveRequired", definition.objectiveRules().requiredCount());
            // The primary reward, when present, is placed first so that saving again keeps it as
            // the primary.
            ListTag baseRewards = new ListTag();
            if (definition.primaryReward() != null) {
                baseRewards.add(editorRewardTag(definition.primaryReward()));
            }
            for (TaskReward reward : definition.extraRewards()) {
                baseRewards.add(editorRewardTag(reward));
            }
            tag.put("baseRewards", baseRewards);
            ListTag rewardOptions = new ListTag();
            for (TaskRewardOption option : definition.rewardOptions()) {
                CompoundTag optionTag = new CompoundTag();
                optionTag.putString("id", option.id());
                optionTag.putString("display", option.display());
                ListTag optionRewards = new ListTag();
                for (TaskReward reward : option.rewards()) {
                    optionRewards.add(editorRewardTag(reward));
                }
                optionTag.put("rewards", optionRewards);
                rewardOptions.add(optionTag);
            }
            tag.put("rewardOptions", rewardOptions);
            tag.putInt("rewardChoiceCount", definition.rewardChoiceCount());
            tag.putString("repeatMode", definition.repeatRules().mode().id());
            tag.putLong("repeatCooldownSeconds", definition.repeatRules().cooldownSeconds());
            tag.putInt("repeatMaxCompletions", definition.repeatRules().maxCompletions());
            tag.putString("unlockMode", definition.unlockMode().id());
            ListTag prerequisites = new ListTag();
            for (String prerequisite : definition.prerequisites()) {
                prerequisites.add(StringTag.valueOf(prerequisite));
            }
            tag.put("prerequisites", prerequisites);
            tag.put("prerequisiteCatalog", prerequisiteCatalogTag());
        } catch (Exception exception) {
            tag.putString("error", exception.getMessage());
        }
        return tag;
    }

    /**
     * Inverse of editorRewardJson, using the same min/max/target key names the editor sends back.
     */
    private static CompoundTag editorRewardTag(TaskReward reward) {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", reward.type());
        tag.putString("target", reward.itemId());
        tag.putInt("min", reward.minCount());
        tag.putInt("max", reward.maxCount());
        tag.putString("display", reward.display());
        return tag;
    }

    /**
     * Backs up the file before deleting it and reloads only when a file was actually removed; a
     * missing file returns "not found".
     */
    public static synchronized EditorSaveResult deleteEditorTask(String fileName) {
        Path target = resolveConfigTaskFile(fileName);
        if (target == null) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_delete_failed", "invalid file");
        }
        try {
            backupTaskFile(target);
            if (Files.deleteIfExists(target)) {
                reload();
                return new EditorSaveResult(true, "command.tidalcommission.editor_deleted",
                        CONFIG_TASK_ROOT.normalize().relativize(target).toString().replace('\\', '/'));
            }
            return new EditorSaveResult(false, "command.tidalcommission.editor_delete_failed", "not found");
        } catch (IOException exception) {
            return new EditorSaveResult(false, "command.tidalcommission.editor_delete_failed", exception.getMessage());
        }
    }

    /**
     * Convenience overloads that pass empty exclusion and stage sets.
     */
    public static synchronized TaskDefinition randomForTier(int tier, String lastTaskId) {
        return randomForTier(tier, lastTaskId, Set.of(), Set.of());
    }

    public static synchronized TaskDefinition randomForTier(int tier, String lastTaskId, Set<String> excludedTaskIds) {
        return randomForTier(tier, lastTaskId, excludedTaskIds, Set.of());
    }

    /**
     * Two-stage pick. A source is chosen by its configured weight among the enabled sources that
     * still have candidates, then a task within that source is chosen by its stage-adjusted
     * weight. For example, with official at weight 5, folk at 3 and gray at 0, gray is dropped and
     * the roll falls in 0..7: 0 to 4 picks official and 5 to 7 picks folk. Returns null when the
     * tier or every source is empty.
     */
    public static synchronized TaskDefinition randomForTier(int tier, String lastTaskId,
                                                            Set<String> excludedTaskIds, Set<String> playerStages) {
        List<TaskDefinition> tierCandidates = new ArrayList<>();
        for (TaskDefinition definition : all()) {
            if (definition.tier() == tier) {
                tierCandidates.add(definition);
            }
        }
        trace("randomForTier tier=" + tier + " lastTaskId=" + safe(lastTaskId) + " excluded=" + excludedTaskIds);
        trace("tierCandidates=" + idsOf(tierCandidates));
        LOGGER.info("[tidalcommission] randomForTier tier={} lastTaskId={} excluded={} tierCandidates={}", tier, safe(lastTaskId), excludedTaskIds, idsOf(tierCandidates));
        if (tierCandidates.isEmpty()) {
            trace("randomForTier result=null reason=no tier candidates");
            LOGGER.warn("[tidalcommission] randomForTier tier={} -> null (no tier candidates)", tier);
            return null;
        }
        // Insertion order follows load order, so candidates within each source stay in file order.
        Map<TaskSource, List<TaskDefinition>> bySource = new LinkedHashMap<>();
        for (TaskDefinition definition : tierCandidates) {
            bySource.computeIfAbsent(definition.source(), ignored -> new ArrayList<>()).add(definition);
        }
        SourceConfig.SourceSet sources = SourceConfig.get();
        List<WeightedSource> weightedSources = new ArrayList<>();
        Map<TaskSource, List<TaskDefinition>> availableBySource = new LinkedHashMap<>();
        // Sources are visited in the order enabledSources returns, which is the order the
        // cumulative roll in chooseSource walks.
        for (SourceConfig.SourceDefinition source : sources.enabledSources()) {
            List<TaskDefinition> defs = filteredCandidates(bySource.get(source.source()), lastTaskId, excludedTaskIds, playerStages);
            int weight = sources.weight(source.source());
            // A source takes part only if at least one task survives filtering and its weight is
            // above 0.
            if (defs != null && !defs.isEmpty() && weight > 0) {
                weightedSources.add(new WeightedSource(source.source(), weight));
                availableBySource.put(source.source(), defs);
            }
        }
        if (weightedSources.isEmpty()) {
            trace("randomForTier result=null reason=no weighted source candidates");
            LOGGER.warn("[tidalcommission] randomForTier tier={} -> null (no weighted source candidates)", tier);
            return null;
        }
        TaskSource chosenSource = chooseSource(weightedSources);
        trace("weightedSources=" + weightedSources + " chosenSource=" + chosenSource.id());
        LOGGER.info("[tidalcommission] randomForTier tier={} weightedSources={} chosenSource={}", tier, weightedSources, chosenSource.id());
        // Copied so chooseTask works on a list separate from availableBySource.
        List<TaskDefinition> sourceCandidates = new ArrayList<>(availableBySource.getOrDefault(chosenSource, List.of()));
        trace("sourceCandidates available=" + idsOf(sourceCandidates));
        TaskDefinition selected = chooseTask(sourceCandidates, tier, chosenSource, playerStages);
        trace("randomForTier result=" + (selected == null ? "null" : selected.id()));
        LOGGER.info("[tidalcommission] randomForTier tier={} finalCandidates={} result={}", tier, idsOf(sourceCandidates), selected == null ? "null" : selected.id());
        return selected;
    }

    public static synchronized TaskDefinition randomForTierAndSource(int tier, TaskSource source,
                                                                    String lastTaskId, Set<String> excludedTaskIds) {
        return randomForTierAndSource(tier, source, lastTaskId, excludedTaskIds, Set.of());
    }

    /**
     * Same filtering and task roll as randomForTier, but the source is fixed and no source roll
     * happens; a null source falls back to randomForTier.
     */
    public static synchronized TaskDefinition randomForTierAndSource(int tier, TaskSource source,
                                                                    String lastTaskId, Set<String> excludedTaskIds,
                                                                    Set<String> playerStages) {
        if (source == null) {
            return randomForTier(tier, lastTaskId, excludedTaskIds, playerStages);
        }
        List<TaskDefinition> candidates = new ArrayList<>();
        for (TaskDefinition definition : all()) {
            if (definition.tier() == tier && source.equals(definition.source())) {
                candidates.add(definition);
            }
        }
        candidates = filteredCandidates(candidates, lastTaskId, excludedTaskIds, playerStages);
        return chooseTask(candidates, tier, source, playerStages);
    }

    /**
     * Filters in a set order: excluded ids first, then tasks whose stage weight is 0 or less for
     * these stages, and last the previous task. The previous task is removed only while more than
     * one candidate remains, so if it is the only one left it can be offered again rather than
     * leaving the pool empty.
     */
    private static List<TaskDefinition> filteredCandidates(List<TaskDefinition> sourceCandidates,
                                                         String lastTaskId,
                                                         Set<String> excludedTaskIds,
                                                         Set<String> playerStages) {
        if (sourceCandidates == null || sourceCandidates.isEmpty()) {
            return List.of();
        }
        List<TaskDefinition> candidates = new ArrayList<>(sourceCandidates);
        if (!excludedTaskIds.isEmpty()) {
            candidates.removeIf(def -> isExcluded(def.id(), excludedTaskIds));
        }
        candidates.removeIf(def -> stageWeight(def, playerStages) <= 0);
        if (candidates.size() > 1 && lastTaskId != null && !lastTaskId.isBlank()) {
            candidates.removeIf(def -> matchesId(lastTaskId, def.id()));
        }
        return candidates;
    }

    /**
     * Cumulative weighted roll. With weights [5, 3] the total is 8; a roll of 6 passes the first
     * bucket (cursor 5) and lands in the second (cursor 8). If all weights are 0, the first source
     * is returned.
     */
    private static TaskSource chooseSource(List<WeightedSource> sources) {
        int total = 0;
        for (WeightedSource source : sources) {
            total += Math.max(0, source.weight());
        }
        if (sources.isEmpty()) {
            return null;
        }
        if (total <= 0) {
            return sources.get(0).source();
        }
        int roll = RANDOM.nextInt(total);
        int cursor = 0;
        for (WeightedSource source : sources) {
            cursor += Math.max(0, source.weight());
            if (roll < cursor) {
                return source.source();
            }
        }
        return sources.get(0).source();
    }

    /**
     * Same cumulative roll over each candidate's stage-adjusted weight. With weights 10 and 30 a
     * roll of 0 to 9 picks the first and 10 to 39 the second. When the weights add up to 0 or
     * less, it returns null.
     */
    private static TaskDefinition chooseTask(List<TaskDefinition> candidates, int tier, TaskSource source, Set<String> playerStages) {
        if (candidates.isEmpty()) {
            return null;
        }
        int total = 0;
        for (TaskDefinition candidate : candidates) {
            total += Math.max(0, stageWeight(candidate, playerStages));
        }
        if (total <= 0) {
            return null;
        }
        int roll = RANDOM.nextInt(total);
        int cursor = 0;
        for (TaskDefinition candidate : candidates) {
            cursor += Math.max(0, stageWeight(candidate, playerStages));
            if (roll < cursor) {
                return candidate;
            }
        }
        return candidates.get(0);
    }

    /**
     * Definitions without stage rules use TaskStageRules.EMPTY, so the same effectiveWeight call
     * covers both cases.
     */
    private static int stageWeight(TaskDefinition definition, Set<String> playerStages) {
        TaskStageRules rules = definition.stageRules() == null ? TaskStageRules.EMPTY : definition.stageRules();
        return rules.effectiveWeight(definition.weight(), playerStages);
    }

    /**
     * Rebuilds the task list from the config folder and resets the diagnostic counters. Files are
     * sorted by path before parsing, so when two files declare the same id, the one whose path
     * sorts first wins and the other counts as skipped. Every file that fails to parse, names an
     * unavailable item or repeats an id adds one to skipped.
     */
    private static List<TaskDefinition> loadConfigDefinitions() {
        List<TaskDefinition> result = new ArrayList<>();
        Set<String> loadedIds = new HashSet<>();
        int skipped = 0;
        lastConfigTaskFileCount = 0;
        lastConfigTaskLoadedCount = 0;
        lastConfigTaskSkippedCount = 0;
        // A missing folder leaves all three counters at 0 and returns no tasks.
        if (!Files.exists(CONFIG_TASK_ROOT)) {
            return result;
        }
        try (Stream<Path> paths = Files.walk(CONFIG_TASK_ROOT)) {
            // The suffix is matched without regard to case, so ".JSON" files are loaded too.
            List<Path> taskFiles = paths
                    .filter(Files::isRegularFile)
                    .filter(taskPath -> taskPath.toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted()
                    .toList();
            lastConfigTaskFileCount = taskFiles.size();
            trace("config task files count=" + taskFiles.size());
            for (Path path : taskFiles) {
                try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    JsonObject root = GSON.fromJson(reader, JsonObject.class);
                    TaskDefinition definition = parse(root);
                    if (definition == null) {
                        skipped++;
                        trace("parsed null config task from=" + path);
                        continue;
                    }
                    // Tasks that parse but refer to unknown types, bad targets or unregistered
                    // items are left out of the list.
                    String unavailableReason = unavailableItemReason(definition);
                    if (unavailableReason != null) {
                        skipped++;
                        trace("skipped config task=" + definition.id() + " | " + unavailableReason);
                        LOGGER.warn("[tidalcommission] skipped config task {}: {}", definition.id(), unavailableReason);
                        continue;
                    }
                    if (!loadedIds.add(definition.id())) {
                        skipped++;
                        trace("skipped duplicate config task id=" + definition.id() + " from=" + path);
                        LOGGER.warn("[tidalcommission] skipped duplicate config task id {} from {}", definition.id(), path);
                        continue;
                    }
                    result.add(definition);
                    trace("loaded config task=" + definition.id() + " from=" + path);
                } catch (Exception exception) {
                    skipped++;
                    trace("failed config task=" + path + " | " + exception.getClass().getSimpleName() + " | " + exception.getMessage());
                    LOGGER.warn("[tidalcommission] failed to parse config task {}: {}", path, exception.getMessage());
                }
            }
        } catch (IOException exception) {
            trace("failed walking config tasks | " + exception.getMessage());
        }
        // Counters are set from the final list, so loaded plus skipped equals the file count
        // unless the folder walk itself failed.
        lastConfigTaskLoadedCount = result.size();
        lastConfigTaskSkippedCount = skipped;
        trace("final config task ids=" + result.stream()
                .map(TaskDefinition::id)
                .sorted()
                .collect(Collectors.joining(", ")));
        return Collections.unmodifiableList(result);
    }

    /**
     * Warns only when nothing usable loaded while JSON files do exist; an empty folder stays
     * silent.
     */
    private static void warnIfConfigTasksUnavailable(List<TaskDefinition> definitions) {
        if (definitions != null && !definitions.isEmpty()) {
            return;
        }
        try {
            if (hasConfigTaskFiles()) {
                trace("config task files exist but no usable tasks loaded");
                LOGGER.warn("[tidalcommission] config task files exist, but no usable tasks were loaded. Check config/tidalcommission/tasks JSON files.");
            }
        } catch (IOException exception) {
            LOGGER.warn("[tidalcommission] failed checking config task files: {}", exception.getMessage());
        }
    }

    /**
     * Seeds the tasks folder only when it has no JSON file at any depth: datapack entries first,
     * and bundled resources only if those produced nothing. The prerequisite migration runs on
     * every reload. Any exception is logged, and the reload continues with whatever is on disk.
     */
    private static void ensureConfigDefaults(Map<ResourceLocation, JsonElement> datapackResources) {
        try {
            Files.createDirectories(CONFIG_TASK_ROOT);
            if (!hasConfigTaskFiles()) {
                if (datapackResources != null && !datapackResources.isEmpty()) {
                    writeDatapackResourcesToConfig(datapackResources);
                }
                if (!hasConfigTaskFiles()) {
                    writeBundledResourcesToConfig();
                }
            }
            migrateBundledPrerequisiteDefaults();
        } catch (Exception exception) {
            trace("failed ensuring config defaults | " + exception.getClass().getSimpleName() + " | " + exception.getMessage());
            LOGGER.warn("[tidalcommission] failed to prepare config task defaults: {}", exception.getMessage());
        }
    }

    /**
     * Bundled shipyard tasks whose prerequisite fields may be merged into existing config copies
     * at the same relative path.
     */
    private static final List<String> PREREQUISITE_MIGRATION_RESOURCES = List.of(
            TASK_ROOT + "/shipyard/shipyard_t2_mechanism_supply_01.json",
            TASK_ROOT + "/shipyard/shipyard_t2_sail_canvas_02.json",
            TASK_ROOT + "/shipyard/shipyard_t3_anchor_chain_02.json",
            TASK_ROOT + "/shipyard/shipyard_t3_final_assembly_01.json");

    /**
     * For each listed resource that already has a config copy, the bundled JSON and the config
     * JSON are handed to TaskDefinitionMigrationRules. A null result leaves the file alone;
     * otherwise the file is backed up and overwritten with the merged JSON. Files that are missing
     * from the config folder or lie outside it are not created.
     */
    private static void migrateBundledPrerequisiteDefaults() {
        ClassLoader loader = TaskDefinitionRepository.class.getClassLoader();
        for (String resource : PREREQUISITE_MIGRATION_RESOURCES) {
            String relative = resource.substring((TASK_ROOT + "/").length());
            Path target = CONFIG_TASK_ROOT.resolve(relative).normalize();
            if (!target.startsWith(CONFIG_TASK_ROOT.normalize()) || !Files.isRegularFile(target)) {
                continue;
            }
            try (InputStream stream = loader.getResourceAsStream(resource)) {
                if (stream == null) {
                    continue;
                }
                JsonObject bundled = GSON.fromJson(new String(stream.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                JsonObject existing = GSON.fromJson(Files.readString(target, StandardCharsets.UTF_8), JsonObject.class);
                JsonObject migrated = TaskDefinitionMigrationRules.addBundledPrerequisiteFields(existing, bundled);
                if (migrated == null) {
                    trace("skipped prerequisite migration for customized task=" + target);
                    continue;
                }
                backupTaskFile(target);
                // TRUNCATE_EXISTING without CREATE is enough here because the file was checked to
                // be a regular file above.
                Files.writeString(target, PRETTY_GSON.toJson(migrated), StandardCharsets.UTF_8,
                        StandardOpenOption.TRUNCATE_EXISTING);
                trace("migrated bundled prerequisite task=" + target);
            } catch (Exception exception) {
                trace("failed prerequisite migration for " + resource + " | " + exception.getMessage());
                LOGGER.warn("[tidalcommission] failed migrating bundled prerequisite task {}: {}", relative,
                        exception.getMessage());
            }
        }
    }

    /**
     * The same case-insensitive ".json" test the loader uses, so seeding happens exactly when
     * loading would find no file.
     */
    private static boolean hasConfigTaskFiles() throws IOException {
        if (!Files.exists(CONFIG_TASK_ROOT)) {
            return false;
        }
        try (Stream<Path> paths = Files.walk(CONFIG_TASK_ROOT)) {
            return paths.anyMatch(path -> Files.isRegularFile(path)
                    && path.toString().toLowerCase(Locale.ROOT).endsWith(".json"));
        }
    }

    /**
     * Writes datapack entries in key order. Only the tidalcommission namespace and JSON objects
     * are written, each to the resource path plus ".json". CREATE_NEW throws if a file already
     * exists, and that exception ends the loop and is caught in ensureConfigDefaults.
     */
    private static void writeDatapackResourcesToConfig(Map<ResourceLocation, JsonElement> resources) throws IOException {
        List<Map.Entry<ResourceLocation, JsonElement>> orderedResources = resources.entrySet().stream()
                .sorted(Comparator.comparing(resourceEntry -> resourceEntry.getKey().toString()))
                .toList();
        for (Map.Entry<ResourceLocation, JsonElement> entry : orderedResources) {
            ResourceLocation location = entry.getKey();
            if (!"tidalcommission".equals(location.getNamespace()) || !entry.getValue().isJsonObject()) {
                continue;
            }
            Path target = CONFIG_TASK_ROOT.resolve(location.getPath() + ".json").normalize();
            if (!target.startsWith(CONFIG_TASK_ROOT)) {
                continue;
            }
            Files.createDirectories(target.getParent());
            Files.writeString(target, PRETTY_GSON.toJson(entry.getValue()), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            trace("created config default task from datapack=" + target);
        }
    }

    /**
     * Copies each discovered bundled resource into the tasks folder and never overwrites an
     * existing file. The relative path drops the classpath prefix, or anything up to
     * "/tidal_commission_tasks/", so "data/tidalcommission/tidal_commission_tasks/folk/a.json"
     * becomes "folk/a.json". A resource the class loader cannot open is skipped, and per-file
     * failures go only to the trace.
     */
    private static void writeBundledResourcesToConfig() {
        Set<String> resources = discoverTaskResources();
        ClassLoader loader = TaskDefinitionRepository.class.getClassLoader();
        for (String resource : resources) {
            try (InputStream stream = loader.getResourceAsStream(resource)) {
                if (stream == null) {
                    continue;
                }
                String normalizedResource = resource.replace('\\', '/');
                String prefix = TASK_ROOT + "/";
                String relative = normalizedResource.startsWith(prefix)
                        ? normalizedResource.substring(prefix.length())
                        : normalizedResource.replaceFirst("^.*?/tidal_commission_tasks/", "");
                Path target = CONFIG_TASK_ROOT.resolve(relative).normalize();
                if (!target.startsWith(CONFIG_TASK_ROOT)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                if (Files.notExists(target)) {
                    Files.copy(stream, target);
                    trace("created config default task from bundled=" + target);
                }
            } catch (Exception exception) {
                trace("failed writing bundled default=" + resource + " | " + exception.getMessage());
            }
        }
    }

    /**
     * Gathers bundled task resource names as "data/..." classpath names from several places in
     * turn: development source trees, the class's own code source, class loader roots, and the
     * known subfolders. The linked set removes duplicates and keeps the order found. If everything
     * fails or finds nothing, the fixed fallback list is used.
     */
    private static Set<String> discoverTaskResources() {
        Set<String> discovered = new LinkedHashSet<>();
        try {
            collectFromDevelopmentResources(discovered);
            collectFromOwnCodeSource(discovered);
            Enumeration<URL> roots = TaskDefinitionRepository.class.getClassLoader().getResources(TASK_ROOT);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                URI uri = root.toURI();
                String scheme = uri.getScheme();
                if (Objects.equals(scheme, "file")) {
                    collectFromPath(discovered, Path.of(uri));
                } else if (Objects.equals(scheme, "jar")) {
                    collectFromJar(discovered, uri);
                }
            }
            if (discovered.isEmpty()) {
                collectFromKnownJarDirectories(discovered);
            }
        } catch (Exception ignored) {
        }
        if (discovered.isEmpty()) {
            discovered.addAll(FALLBACK_RESOURCES);
        }
        return discovered;
    }

    /**
     * Lists tasks from wherever this class was loaded. A directory is walked directly, and a .jar
     * is opened as a zip file system. Any error silently ends this strategy.
     */
    private static void collectFromOwnCodeSource(Set<String> out) {
        try {
            URL location = TaskDefinitionRepository.class.getProtectionDomain().getCodeSource().getLocation();
            if (location == null) {
                return;
            }
            Path path = Path.of(location.toURI());
            if (Files.isDirectory(path)) {
                tryCollect(out, path.resolve(TASK_ROOT));
                for (String dir : TASK_SOURCE_DIRS) {
                    tryCollect(out, path.resolve(TASK_ROOT).resolve(dir));
                }
                return;
            }
            if (!Files.isRegularFile(path) || !path.toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                return;
            }
            // Builds a "jar:file:..." URI so the zip file system provider handles the archive.
            URI fileUri = URI.create("jar:" + path.toUri());
            FileSystem fileSystem;
            // Tracks whether this method opened the file system, so it closes only its own and
            // leaves one opened elsewhere in place.
            boolean created = false;
            try {
                fileSystem = FileSystems.newFileSystem(fileUri, Map.of());
                created = true;
            } catch (FileSystemAlreadyExistsException exception) {
                fileSystem = FileSystems.getFileSystem(fileUri);
            }
            try {
                collectFromPath(out, fileSystem.getPath("/" + TASK_ROOT));
                for (String dir : TASK_SOURCE_DIRS) {
                    collectFromPath(out, fileSystem.getPath("/" + TASK_ROOT + "/" + dir));
                }
            } finally {
                if (created) {
                    fileSystem.close();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Last resort when nothing was found: asks the class loader for each known subfolder instead
     * of the root, which may succeed where listing the root failed.
     */
    private static void collectFromKnownJarDirectories(Set<String> out) {
        ClassLoader loader = TaskDefinitionRepository.class.getClassLoader();
        for (String dir : TASK_SOURCE_DIRS) {
            try {
                Enumeration<URL> roots = loader.getResources(TASK_ROOT + "/" + dir);
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    URI uri = root.toURI();
                    String scheme = uri.getScheme();
                    if (Objects.equals(scheme, "file")) {
                        collectFromPath(out, Path.of(uri));
                    } else if (Objects.equals(scheme, "jar")) {
                        collectFromJar(out, uri);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Walks up to six levels from the working directory and checks both the source and the build
     * resource folders. The names found are rewritten to "data/..." form, so they are used only if
     * the class loader can open those names; otherwise writeBundledResourcesToConfig skips them.
     */
    private static void collectFromDevelopmentResources(Set<String> out) {
        Path base = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();
        for (int depth = 0; depth < 6 && base != null; depth++, base = base.getParent()) {
            tryCollect(out, base.resolve(Paths.get("src", "main", "resources", "data", "tidalcommission", "tidal_commission_tasks")));
            tryCollect(out, base.resolve(Paths.get("build", "resources", "main", "data", "tidalcommission", "tidal_commission_tasks")));
        }
    }

    /**
     * Missing or unreadable folders count as having nothing to collect.
     */
    private static void tryCollect(Set<String> out, Path root) {
        try {
            collectFromPath(out, root);
        } catch (IOException ignored) {
        }
    }

    /**
     * Adds every JSON file under root as a classpath-style name by cutting everything before the
     * first "/data/". A jar entry "/data/tidalcommission/tidal_commission_tasks/folk/a.json" and a
     * build path ending in the same segments both become
     * "data/tidalcommission/tidal_commission_tasks/folk/a.json".
     */
    private static void collectFromPath(Set<String> out, Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.filter(Files::isRegularFile)
                    .filter(path -> path.toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .forEach(path -> out.add(path.toString().replace('\\', '/').replaceFirst("^.*?/data/", "data/")));
        }
    }

    /**
     * A class loader URL of the form "jar:file:/x/mod.jar!/data/..." is cut at '!' to get the
     * archive URI, which is then opened as a zip file system and walked from the task root.
     */
    private static void collectFromJar(Set<String> out, URI jarUri) throws IOException {
        String raw = jarUri.toString();
        int split = raw.indexOf('!');
        if (split < 0) {
            return;
        }
        URI fileUri = URI.create(raw.substring(0, split));
        FileSystem fileSystem;
        boolean created = false;
        try {
            fileSystem = FileSystems.newFileSystem(fileUri, Map.of());
            created = true;
        } catch (FileSystemAlreadyExistsException exception) {
            fileSystem = FileSystems.getFileSystem(fileUri);
        }
        try {
            collectFromPath(out, fileSystem.getPath("/" + TASK_ROOT));
        } finally {
            if (created) {
                fileSystem.close();
            }
        }
    }

    private static TaskDefinition parse(JsonObject root) {
        return parse(root, null);
    }

    /**
     * Builds a definition from task JSON, or returns null when the id, the source, every
     * requirement, the primary accept cost, or both the primary reward and all options are
     * missing. A given resource id replaces the declared id. Defaults: tier follows stars, stars
     * 1, weight 10 with a minimum of 1, duration 1.0. Values of the wrong JSON type throw from the
     * Gson accessors and are handled by the caller.
     */
    private static TaskDefinition parse(JsonObject root, ResourceLocation resourceId) {
        if (root == null) {
            return null;
        }
        String declaredId = string(root, "id", null);
        String id = resourceId == null ? declaredId : resourceId.toString();
        if (resourceId != null && declaredId != null && !declaredId.isBlank() && !declaredId.equals(id)) {
            trace("datapack task id overridden by resource path declared=" + declaredId + " resource=" + id);
        }
        String sourceId = string(root, "source", null);
        int stars = integer(root, "stars", 1);
        // A file without "tier" takes its stars value, so stars 2 alone gives tier 2.
        int tier = integer(root, "tier", stars);
        String brief = string(root, "brief_description", "");
        String full = string(root, "full_description", "");
        int weight = Math.max(1, integer(root, "weight", 10));
        double duration = root.has("duration") ? root.get("duration").getAsDouble() : 1.0D;

        List<TaskRequirement> requirements = parseRequirements(root.get("requirements"));
        // The first parsed requirement becomes the primary requirement; the rest are passed on as
        // the additional list further down.
        TaskRequirement requirement = requirements.isEmpty() ? null : requirements.getFirst();
        TaskObjectiveRules objectiveRules = parseObjectiveRules(root.getAsJsonObject("objective_logic"));

        TaskCost primary = null;
        TaskCost extra = null;
        // A missing or non-object accept_cost block becomes empty, which leaves primary null and
        // makes the whole parse return null.
        JsonObject acceptCost = root.has("accept_cost") && root.get("accept_cost").isJsonObject()
                ? root.getAsJsonObject("accept_cost")
                : new JsonObject();
        if (acceptCost.has("primary") && acceptCost.get("primary").isJsonObject()) {
            primary = parseCost(acceptCost.getAsJsonObject("primary"));
        }
        if (acceptCost.has("extra") && acceptCost.get("extra").isJsonObject()) {
            extra = parseCost(acceptCost.getAsJsonObject("extra"));
        }

        JsonObject rewards = root.has("rewards") && root.get("rewards").isJsonObject()
                ? root.getAsJsonObject("rewards")
                : new JsonObject();
        TaskReward primaryReward = rewards.has("primary") && rewards.get("primary").isJsonObject()
                ? parseReward(rewards.getAsJsonObject("primary"))
                : null;
        // A missing stage_rules block gives TaskStageRules.EMPTY, which stageWeight also uses for
        // null.
        TaskStageRules stageRules = parseStageRules(root.getAsJsonObject("stage_rules"));
        List<TaskReward> extras = new ArrayList<>();
        if (rewards.has("extras") && rewards.get("extras").isJsonArray()) {
            for (JsonElement element : rewards.getAsJsonArray("extras")) {
                if (element.isJsonObject()) {
                    TaskReward reward = parseReward(element.getAsJsonObject());
                    if (reward != null) {
                        extras.add(reward);
                    }
                }
            }
        }
        List<TaskRewardOption> rewardOptions = new ArrayList<>();
        if (rewards.has("options") && rewards.get("options").isJsonArray()) {
            for (JsonElement optionElement : rewards.getAsJsonArray("options")) {
                if (!optionElement.isJsonObject()) {
                    continue;
                }
                JsonObject optionJson = optionElement.getAsJsonObject();
                List<TaskReward> optionRewards = new ArrayList<>();
                if (optionJson.has("rewards") && optionJson.get("rewards").isJsonArray()) {
                    for (JsonElement rewardElement : optionJson.getAsJsonArray("rewards")) {
                        if (rewardElement.isJsonObject()) {
                            TaskReward reward = parseReward(rewardElement.getAsJsonObject());
                            if (reward != null) {
                                optionRewards.add(reward);
                            }
                        }
                    }
                }
                // An option with no valid rewards is dropped. Its default id counts only kept
                // options, so it can differ from the editor's default, which uses the payload
                // position.
                if (!optionRewards.isEmpty()) {
                    rewardOptions.add(new TaskRewardOption(
                            string(optionJson, "id", "option_" + (rewardOptions.size() + 1)),
                            string(optionJson, "display", ""),
                            List.copyOf(optionRewards)));
                }
            }
        }
        // The choice count is at least 1 but is not capped by the number of options here.
        int rewardChoiceCount = Math.max(1, integer(rewards, "choose", 1));
        TaskRepeatRules repeatRules = parseRepeatRules(root.getAsJsonObject("repeat"));
        List<String> prerequisites = stringList(root, "prerequisites");
        TaskUnlockMode unlockMode = TaskUnlockMode.fromId(string(root, "unlock_mode", "random"));

        if (id == null || sourceId == null || requirement == null || primary == null
                || (primaryReward == null && rewardOptions.isEmpty())) {
            return null;
        }
        // The requirements argument holds only the entries after the primary one, and is empty
        // when there is just one.
        return new TaskDefinition(
                id,
                tier,
                TaskSource.fromId(sourceId),
                stars,
                brief,
                full,
                weight,
                duration,
                requirement,
                primary,
                extra,
                primaryReward,
                List.copyOf(extras),
                stageRules,
                requirements.size() <= 1 ? List.of() : List.copyOf(requirements.subList(1, requirements.size())),
                objectiveRules,
                List.copyOf(rewardOptions),
                rewardChoiceCount,
                repeatRules,
                prerequisites,
                unlockMode
        );
    }

    /**
     * Returns a text reason for the first problem found, or null when the definition is usable. It
     * checks each requirement's type and target, the component data once tags are ready, both
     * accept cost items, and every base, extra and option reward through its reward type's own
     * validate.
     */
    private static String unavailableItemReason(TaskDefinition definition) {
        if (definition == null) {
            return "empty definition";
        }
        for (TaskRequirement requirement : definition.requirements()) {
            CommissionObjectiveType objectiveType = CommissionObjectiveTypes.find(requirement.type()).orElse(null);
            if (objectiveType == null) {
                return "unknown objective type or missing add-on " + requirement.type();
            }
            // registryProvider returns null until tags are ready, so registry-dependent target
            // checks depend on the objective type's handling of a null provider.
            Optional<String> targetError = objectiveType.validateTarget(requirement.target(), registryProvider());
            if (targetError.isPresent()) {
                return targetError.get();
            }
            // Before tags are ready, component data may be missing only because no registries were
            // available, so the empty-data check waits for registryTagsReady.
            if (registryTagsReady
                    && "item".equalsIgnoreCase(requirement.type())
                    && requirement.matchMode() != TaskRequirement.MatchMode.ITEM_ONLY
                    && requirement.itemStackData().isEmpty()) {
                return "invalid requirement components for " + requirement.target();
            }
        }
        TaskCost primaryCost = definition.primaryAcceptCost();
        if (primaryCost != null && !itemExists(primaryCost.itemId())) {
            return "missing accept cost item " + primaryCost.itemId();
        }
        TaskCost extraCost = definition.extraAcceptCost();
        if (extraCost != null && !itemExists(extraCost.itemId())) {
            return "missing extra accept cost item " + extraCost.itemId();
        }
        List<TaskReward> rewards = new ArrayList<>();
        if (definition.primaryReward() != null) {
            rewards.add(definition.primaryReward());
        }
        rewards.addAll(definition.extraRewards());
        for (TaskRewardOption option : definition.rewardOptions()) {
            rewards.addAll(option.rewards());
        }
        for (TaskReward reward : rewards) {
            CommissionRewardType rewardType = CommissionRewardTypes.find(reward.type()).orElse(null);
            if (rewardType == null) {
                return "unknown reward type or missing add-on " + reward.type();
            }
            Optional<String> error = rewardType.validate(reward);
            if (error.isPresent()) {
                return error.get();
            }
        }
        return null;
    }

    /**
     * Null or unparsable ids count as missing; a parsed id must be a key in the built-in item
     * registry.
     */
    private static boolean itemExists(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        return id != null && BuiltInRegistries.ITEM.containsKey(id);
    }

    /**
     * Trims and lowercases; blank or null input becomes "item".
     */
    private static String normalizedRequirementType(String type) {
        String normalized = clean(type, "item").toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? "item" : normalized;
    }

    /**
     * Reads stage gates and weight modifiers; a modifier defaults to multiply 1.0 and add 0.0,
     * leaving the weight unchanged. Rules with nothing in them collapse to the shared EMPTY
     * instance.
     */
    private static TaskStageRules parseStageRules(JsonObject json) {
        if (json == null) {
            return TaskStageRules.EMPTY;
        }
        List<TaskStageRules.WeightModifier> modifiers = new ArrayList<>();
        if (json.has("weight_modifiers") && json.get("weight_modifiers").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("weight_modifiers")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject modifier = element.getAsJsonObject();
                modifiers.add(new TaskStageRules.WeightModifier(
                        stringList(modifier, "requires_all"),
                        stringList(modifier, "requires_any"),
                        stringList(modifier, "excludes"),
                        modifier.has("multiply") ? modifier.get("multiply").getAsDouble() : 1.0D,
                        modifier.has("add") ? modifier.get("add").getAsDouble() : 0.0D));
            }
        }
        TaskStageRules rules = new TaskStageRules(
                stringList(json, "requires_all"),
                stringList(json, "requires_any"),
                stringList(json, "excludes"),
                List.copyOf(modifiers));
        return rules.isEmpty() ? TaskStageRules.EMPTY : rules;
    }

    /**
     * Reads an array of strings, trimmed and lowercased, without blanks or duplicates, in
     * first-seen order: ["B", " b ", "c"] gives ["b", "c"]. Non-primitive entries and a missing or
     * non-array key give an empty list.
     */
    private static List<String> stringList(JsonObject json, String key) {
        if (json == null || !json.has(key) || !json.get(key).isJsonArray()) {
            return List.of();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (JsonElement element : json.getAsJsonArray(key)) {
            if (element.isJsonPrimitive()) {
                String value = element.getAsString().trim().toLowerCase(Locale.ROOT);
                if (!value.isBlank()) {
                    result.add(value);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Accepts either one requirement object or an array of them; non-object entries and anything
     * else give no requirements.
     */
    private static List<TaskRequirement> parseRequirements(JsonElement element) {
        List<TaskRequirement> requirements = new ArrayList<>();
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        if (element.isJsonObject()) {
            TaskRequirement requirement = parseRequirement(element.getAsJsonObject());
            if (requirement != null) {
                requirements.add(requirement);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                if (!child.isJsonObject()) {
                    continue;
                }
                TaskRequirement requirement = parseRequirement(child.getAsJsonObject());
                if (requirement != null) {
                    requirements.add(requirement);
                }
            }
        }
        return List.copyOf(requirements);
    }

    /**
     * Without an objective_logic block every objective must be met (ALL); the required count
     * defaults to 0 and is never negative.
     */
    private static TaskObjectiveRules parseObjectiveRules(JsonObject json) {
        if (json == null) {
            return TaskObjectiveRules.ALL;
        }
        return new TaskObjectiveRules(
                TaskObjectiveRules.Mode.fromId(string(json, "mode", "all")),
                Math.max(0, integer(json, "required", 0)));
    }

    /**
     * Without a repeat block the task repeats without limit; a negative cooldown or completion
     * limit becomes 0.
     */
    private static TaskRepeatRules parseRepeatRules(JsonObject json) {
        if (json == null) {
            return TaskRepeatRules.UNLIMITED;
        }
        return new TaskRepeatRules(
                TaskRepeatRules.Mode.fromId(string(json, "mode", "unlimited")),
                Math.max(0L, json.has("cooldown_seconds") ? json.get("cooldown_seconds").getAsLong() : 0L),
                Math.max(0, integer(json, "max_completions", 0)));
    }

    /**
     * Accepts both current and older layouts. With no "type", the presence of a "tag" key makes
     * the type "tag". A blank target falls back to the "tag" or "item" key and then to
     * "minecraft:air". Only item requirements may match components, and their component JSON is
     * turned into stack data with whatever registries registryProvider gives.
     */
    private static TaskRequirement parseRequirement(JsonObject json) {
        if (json == null) {
            return null;
        }
        String type = string(json, "type", json.has("tag") ? "tag" : "item");
        String target = string(json, "target", null);
        if (target == null || target.isBlank()) {
            target = "tag".equalsIgnoreCase(type) ? string(json, "tag", "minecraft:air") : string(json, "item", "minecraft:air");
        }
        TaskRequirement.MatchMode matchMode = "item".equalsIgnoreCase(type)
                ? TaskRequirement.MatchMode.fromId(string(json, "match_mode", "item_only"))
                : TaskRequirement.MatchMode.ITEM_ONLY;
        // Item-only requirements keep empty stack data, which editorTaskDataTag and
        // unavailableItemReason read as no components.
        CompoundTag itemStackData = new CompoundTag();
        if (matchMode != TaskRequirement.MatchMode.ITEM_ONLY) {
            JsonObject components = json.has("components") && json.get("components").isJsonObject()
                    ? json.getAsJsonObject("components")
                    : new JsonObject();
            itemStackData = TaskItemData.fromJson(target, components, registryProvider());
        }
        return new TaskRequirement(
                type,
                target,
                Math.max(1, integer(json, "count", 1)),
                string(json, "display", ""),
                matchMode,
                itemStackData,
                TaskRequirement.DeliveryMode.fromId(string(json, "delivery_mode", "consume"))
        );
    }

    /**
     * Returns null until tags are bound. After that it prefers the running server's registries and
     * falls back to the last stored ones when no server is running.
     */
    private static HolderLookup.Provider registryProvider() {
        if (!registryTagsReady) {
            return null;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? reloadRegistries : server.registryAccess();
    }

    /**
     * Missing fields give "minecraft:air" with count 1; itemExists then decides whether the cost
     * is usable.
     */
    private static TaskCost parseCost(JsonObject json) {
        if (json == null) {
            return null;
        }
        return new TaskCost(
                string(json, "item", "minecraft:air"),
                Math.max(1, integer(json, "count", 1)),
                string(json, "display", "")
        );
    }

    /**
     * Reads the count as [min, max], as [n] meaning n to n, as a plain number, or as 1 when
     * absent. Both ends are raised to at least 1 separately, so [0, 5] gives 1 to 5 and [4] gives
     * 4 to 4. The target key is chosen by normalized type: command reads "command" then "target",
     * experience reads "target", and any other type reads "item" then "target" then
     * "minecraft:air".
     */
    private static TaskReward parseReward(JsonObject json) {
        if (json == null) {
            return null;
        }
        int min = 1;
        int max = 1;
        if (json.has("count") && json.get("count").isJsonArray()) {
            JsonArray counts = json.getAsJsonArray("count");
            if (counts.size() >= 1) {
                min = counts.get(0).getAsInt();
            }
            if (counts.size() >= 2) {
                max = counts.get(1).getAsInt();
            } else {
                max = min;
            }
        } else if (json.has("count") && json.get("count").isJsonPrimitive()) {
            min = max = json.get("count").getAsInt();
        }
        String type = CommissionRewardTypes.normalize(string(json, "type", "item"));
        String target = switch (type) {
            case "command" -> string(json, "command", string(json, "target", ""));
            case "experience" -> string(json, "target", "");
            default -> string(json, "item", string(json, "target", "minecraft:air"));
        };
        return new TaskReward(
                type,
                target,
                Math.max(1, min),
                Math.max(1, max),
                string(json, "display", ""),
                new CompoundTag()
        );
    }

    /**
     * Uses the fallback only when the key is absent; a present JSON null or object throws from
     * getAsString.
     */
    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    /**
     * Trims non-blank values; null or blank input returns the fallback unchanged.
     */
    private static String clean(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Returns a deep copy of the stage_rules block of an existing config file, or null when the
     * file is missing, has no such object, or cannot be read, so the save then goes ahead without
     * stage rules.
     */
    private static JsonObject existingStageRules(String fileName) {
        Path target = resolveConfigTaskFile(fileName);
        if (target == null || !Files.exists(target)) {
            return null;
        }
        try {
            JsonObject existing = GSON.fromJson(Files.readString(target, StandardCharsets.UTF_8), JsonObject.class);
            if (existing == null || !existing.has("stage_rules") || !existing.get("stage_rules").isJsonObject()) {
                return null;
            }
            return existing.getAsJsonObject("stage_rules").deepCopy();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Resolves an editor file name under the tasks folder. It rejects blank names, any "..", a
     * leading slash, results outside the folder and names not ending in ".json": "folk/a.json"
     * resolves, while "../a.json" and "folk/a.txt" give null.
     */
    private static Path resolveConfigTaskFile(String fileName) {
        String cleaned = clean(fileName, "").replace('\\', '/');
        if (cleaned.isBlank() || cleaned.contains("..") || cleaned.startsWith("/")) {
            return null;
        }
        Path root = CONFIG_TASK_ROOT.normalize();
        Path target = root.resolve(cleaned).normalize();
        return target.startsWith(root) && target.toString().endsWith(".json") ? target : null;
    }

    /**
     * Copies an existing file into the mirrored backup folder as "<name>.<millis>_<random
     * id>.bak". Backups sharing the "<name>." prefix are then sorted newest first by modification
     * time, and all after the first ten are deleted, so an eleventh backup removes the oldest.
     * Missing files are ignored, and a path outside the tasks folder throws.
     */
    private static void backupTaskFile(Path target) throws IOException {
        if (target == null || !Files.isRegularFile(target)) {
            return;
        }
        Path root = CONFIG_TASK_ROOT.normalize();
        Path normalized = target.normalize();
        if (!normalized.startsWith(root)) {
            throw new IOException("backup path outside task directory");
        }
        Path relative = root.relativize(normalized);
        Path relativeParent = relative.getParent();
        Path backupDir = relativeParent == null
                ? CONFIG_TASK_BACKUP_ROOT
                : CONFIG_TASK_BACKUP_ROOT.resolve(relativeParent);
        Files.createDirectories(backupDir);
        String prefix = relative.getFileName() + ".";
        Path backup = backupDir.resolve(prefix + System.currentTimeMillis() + "_" + randomEditorId() + ".bak");
        Files.copy(normalized, backup);
        try (Stream<Path> backups = Files.list(backupDir)) {
            List<Path> stale = backups
                    .filter(Files::isRegularFile)
                    .filter(backupPath -> backupPath.getFileName().toString().startsWith(prefix))
                    .sorted(Comparator.comparingLong(TaskDefinitionRepository::lastModified).reversed())
                    .skip(BACKUPS_PER_TASK)
                    .toList();
            for (Path stalePath : stale) {
                Files.deleteIfExists(stalePath);
            }
        }
    }

    /**
     * Unreadable times count as 0, so those files sort as oldest and are the first to be pruned.
     */
    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return 0L;
        }
    }

    /**
     * Tries up to 32 random names under editor/ and takes the first that does not exist; after
     * that it appends the current milliseconds to one more random name.
     */
    private static String nextEditorTaskPath() {
        for (int attempt = 0; attempt < 32; attempt++) {
            String id = randomEditorId();
            Path target = CONFIG_TASK_ROOT.resolve("editor").resolve(id + ".json").normalize();
            if (!Files.exists(target)) {
                return id + ".json";
            }
        }
        return randomEditorId() + "_" + System.currentTimeMillis() + ".json";
    }

    /**
     * Uses a new random source on each call, independent of the shared RANDOM used for task rolls.
     */
    private static String randomEditorId() {
        RandomSource random = RandomSource.create();
        StringBuilder builder = new StringBuilder("editor_");
        for (int i = 0; i < 13; i++) {
            builder.append(EDITOR_ID_ALPHABET.charAt(random.nextInt(EDITOR_ID_ALPHABET.length())));
        }
        return builder.toString();
    }

    /**
     * Keeps value within min..max: clamp(5, 1, 3) is 3 and clamp(0, 1, 3) is 1.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Uses the fallback only when the key is absent; a non-numeric value throws from getAsInt.
     */
    private static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    /**
     * Empties the trace file at the start of each reload, so it describes only the latest load and
     * the picks after it; I/O errors are ignored.
     */
    private static void resetTrace() {
        try {
            Files.createDirectories(TRACE_PATH.getParent());
            Files.writeString(TRACE_PATH, "", StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Appends one line, creating the file and its folder when needed; failures are ignored so
     * tracing never stops a load or a pick.
     */
    private static void trace(String message) {
        try {
            Files.createDirectories(TRACE_PATH.getParent());
            Files.writeString(TRACE_PATH,
                    message + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    /**
     * Pairs a source with its configured weight for one roll; its record toString is what the
     * trace prints for weightedSources.
     */
    private record WeightedSource(TaskSource source, int weight) {
    }

    /**
     * Result of an editor save or delete: a success flag, a translation key for the message, and a
     * detail such as the relative file path or the failure reason.
     */
    public record EditorSaveResult(boolean success, String messageKey, String detail) {
    }

    /**
     * Counts from the last load: JSON files found, tasks kept, and files skipped for any reason.
     */
    public record ConfigDiagnostics(int files, int loaded, int skipped) {
    }

    private static String idsOf(List<TaskDefinition> definitions) {
        return definitions.stream()
                .map(TaskDefinition::id)
                .collect(Collectors.joining(", "));
    }

    private static String safe(String value) {
        return value == null ? "<null>" : value;
    }

    /**
     * True for an exact match or for the short form that keeps the namespace and only the last
     * path segment: "tidalcommission:folk/bread_relief" also matches
     * "tidalcommission:bread_relief".
     */
    private static boolean matchesId(String requestedId, String definitionId) {
        if (requestedId == null || definitionId == null) {
            return false;
        }
        if (requestedId.equals(definitionId)) {
            return true;
        }

        // Also accept the short form "namespace:name" that drops the path directories.
        int namespaceSplit = definitionId.indexOf(':');
        int pathSplit = definitionId.lastIndexOf('/');
        // An id without a namespace, or with no '/' after it, such as "tidalcommission:bread", has
        // no short form, so only exact equality counts.
        if (namespaceSplit < 0 || pathSplit <= namespaceSplit) {
            return false;
        }

        String legacyId = definitionId.substring(0, namespaceSplit + 1) + definitionId.substring(pathSplit + 1);
        return requestedId.equals(legacyId);
    }

    /**
     * Applies the same exact-or-short-form rule as matchesId to every excluded id.
     */
    private static boolean isExcluded(String definitionId, Set<String> excludedTaskIds) {
        for (String excludedTaskId : excludedTaskIds) {
            if (matchesId(excludedTaskId, definitionId)) {
                return true;
            }
        }
        return false;
    }
}
