/*
 * Loads the commission codex rules, a list of milestones that map a completed-commission count to
 * fixed-count item rewards, from a JSON file in the config directory. The file is created with the
 * default rules the first time it is missing. `get` loads once and caches the result in a static
 * field, and `reload` reads the file again and replaces that cache. Any I/O or parse error falls
 * back to the defaults without rewriting the file. `milestoneFor` looks up the milestone for an
 * exact count.
 */
package com.gartafen.tidalcommission.config;

import com.gartafen.tidalcommission.task.model.TaskReward;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

public final class CommissionCodexConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolves to `<config dir>/tidalcommission/commission_codex.json`.
     */
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("tidalcommission").resolve("commission_codex.json");

    /**
     * Stays null until the first `get` or `reload`. It is not synchronized.
     */
    private static Rules cached;

    private CommissionCodexConfig() {
    }

    public static Rules get() {
        if (cached == null) {
            cached = loadOrCreate();
        }
        return cached;
    }

    public static void reload() {
        cached = loadOrCreate();
    }

    /**
     * Parent directories are created first so that both the default write and the reader find the
     * folder. The catch also covers a root that is not a JSON object, since `getAsJsonObject`
     * throws, and malformed values deeper in the file.
     */
    private static Rules loadOrCreate() {
        try {
            Files.createDirectories(PATH.getParent());
            if (!Files.exists(PATH)) {
                Rules defaults = Rules.defaults();
                write(defaults);
                return defaults;
            }
            try (Reader reader = Files.newBufferedReader(PATH)) {
                return parse(JsonParser.parseReader(reader).getAsJsonObject());
            }
        } catch (Exception ignored) {
            return Rules.defaults();
        }
    }

    /**
     * A missing or non-primitive enabled flag or count flag defaults to true. A completed value
     * below 1 becomes 1, and milestones with no valid rewards are dropped. If no milestone
     * survives, the defaults are used, so the rules always hold at least one milestone. Sorting is
     * ascending by completed count and keeps duplicates.
     */
    private static Rules parse(JsonObject json) {
        boolean enabled = getBoolean(json, "enabled", true);
        boolean countPlayerCommissions = getBoolean(json, "count_player_commissions", true);
        List<Milestone> milestones = new ArrayList<>();
        if (json.has("milestones") && json.get("milestones").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("milestones")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject milestone = element.getAsJsonObject();
                int completed = Math.max(1, getInt(milestone, "completed", 1));
                // A missing "rewards" key gives null, which `parseRewards` treats as empty. A
                // "rewards" value that is not an array makes `getAsJsonArray` throw, and
                // `loadOrCreate` then returns the defaults for the whole file.
                List<TaskReward> rewards = parseRewards(milestone.getAsJsonArray("rewards"));
                if (!rewards.isEmpty()) {
                    milestones.add(new Milestone(completed, rewards));
                }
            }
        }
        if (milestones.isEmpty()) {
            milestones = new ArrayList<>(Rules.defaults().milestones());
        }
        milestones.sort(Comparator.comparingInt(Milestone::completed));
        return new Rules(enabled, countPlayerCommissions, List.copyOf(milestones));
    }

    /**
     * Each reward gets the same minimum and maximum from "count", with a floor of 1, so 0 becomes
     * 1. Entries that are not objects, or whose item is missing or blank, are skipped, and
     * "display" is optional.
     */
    private static List<TaskReward> parseRewards(JsonArray array) {
        List<TaskReward> rewards = new ArrayList<>();
        if (array == null) {
            return rewards;
        }
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject reward = element.getAsJsonObject();
            String item = getString(reward, "item", "");
            int count = Math.max(1, getInt(reward, "count", 1));
            if (item.isBlank()) {
                continue;
            }
            rewards.add(new TaskReward(item, count, count, getString(reward, "display", "")));
        }
        return rewards;
    }

    /**
     * Writes only `minCount` as "count", to match `parseRewards`, which reads one count into both
     * bounds. A display is written only when it is non-blank.
     */
    private static void write(Rules rules) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("enabled", rules.enabled());
        root.addProperty("count_player_commissions", rules.countPlayerCommissions());
        JsonArray milestones = new JsonArray();
        for (Milestone milestone : rules.milestones()) {
            JsonObject milestoneJson = new JsonObject();
            milestoneJson.addProperty("completed", milestone.completed());
            JsonArray rewards = new JsonArray();
            for (TaskReward reward : milestone.rewards()) {
                JsonObject rewardJson = new JsonObject();
                rewardJson.addProperty("item", reward.itemId());
                rewardJson.addProperty("count", reward.minCount());
                if (reward.display() != null && !reward.display().isBlank()) {
                    rewardJson.addProperty("display", reward.display());
                }
                rewards.add(rewardJson);
            }
            milestoneJson.add("rewards", rewards);
            milestones.add(milestoneJson);
        }
        root.add("milestones", milestones);
        try (Writer writer = Files.newBufferedWriter(PATH)) {
            GSON.toJson(root, writer);
        }
    }

    /**
     * These helpers return the fallback when the key is missing or holds an object, an array or
     * JSON null. A non-numeric string read by `getInt` throws, and that sends the whole load to
     * the defaults.
     */
    private static boolean getBoolean(JsonObject json, String key, boolean fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsBoolean() : fallback;
    }

    private static int getInt(JsonObject json, String key, int fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsInt() : fallback;
    }

    private static String getString(JsonObject json, String key, String fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    public record Rules(boolean enabled, boolean countPlayerCommissions, List<Milestone> milestones) {
        public static Rules defaults() {
            return new Rules(
                true,
                true,
                List.of(
                    new Milestone(5, List.of(new TaskReward("minecraft:emerald", 4, 4, ""))),
                    new Milestone(10, List.of(new TaskReward("minecraft:iron_ingot", 16, 16, ""))),
                    new Milestone(15, List.of(new TaskReward("minecraft:diamond", 1, 1, ""))),
                    new Milestone(20, List.of(new TaskReward("minecraft:gold_ingot", 16, 16, ""))),
                    new Milestone(25, List.of(new TaskReward("minecraft:emerald", 16, 16, ""))),
                    new Milestone(30, List.of(new TaskReward("minecraft:ancient_debris", 1, 1, ""))),
                    new Milestone(40, List.of(new TaskReward("minecraft:diamond", 2, 2, ""))),
                    new Milestone(50, List.of(new TaskReward("minecraft:emerald", 32, 32, ""))),
                    new Milestone(60, List.of(new TaskReward("minecraft:netherite_scrap", 2, 2, "")))
                )
            );
        }

        /**
         * Does a linear scan for an exact match and returns null when no milestone has that count.
         * For example, with the defaults 15 finds the diamond milestone and 12 finds none. With
         * duplicate counts, the first in sorted order is returned.
         */
        public Milestone milestoneFor(int completed) {
            for (Milestone milestone : milestones) {
                if (milestone.completed() == completed) {
                    return milestone;
                }
            }
            return null;
        }
    }

    public record Milestone(int completed, List<TaskReward> rewards) {
    }
}
