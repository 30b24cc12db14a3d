/*
 * Loads weighted reward pools for three tiers from a JSON file in the game config folder and
 * caches the result for later calls. On first use or on reload, loadOrCreate reads the file and
 * checks its version. It parses each tier through parseTierBundles, parseBundle and parseReward,
 * then writes the normalized result back. A missing, empty, outdated or unreadable file yields the
 * built-in defaults instead. Callers then pick one bundle per tier with
 * GrayRewardSet.randomBundleForTier, which draws a bundle in proportion to its weight.
 */
package com.gartafen.tidalcommission.config;

import com.gartafen.tidalcommission.task.model.TaskReward;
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
import java.util.List;

import net.minecraft.util.RandomSource;
import net.neoforged.fml.loading.FMLPaths;

public final class GrayRewardConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("tidalcommission")
            .resolve("gray_reward_pools.json");
    /**
     * A file whose config_version differs from this number is replaced wholesale with the
     * defaults, so raising it discards every edited pool on the next load.
     */
    private static final int CONFIG_VERSION = 2;

    /**
     * Shared cache that is read and replaced only inside the synchronized get and reload, so both
     * lock the class and a reload swaps the whole set at once.
     */
    private static GrayRewardSet cached;

    private GrayRewardConfig() {
    }

    /**
     * Loads lazily on the first call; later calls return the same set until reload runs, so edits
     * to the file are not seen before then.
     */
    public static synchronized GrayRewardSet get() {
        if (cached == null) {
            cached = loadOrCreate();
        }
        return cached;
    }

    public static synchronized void reload() {
        cached = loadOrCreate();
    }

    /**
     * Writes the defaults when the file is absent, empty or of another version; otherwise it
     * rewrites the file with the parsed set, so missing keys and out-of-range values appear in
     * their normalized form. Any exception, including malformed JSON or a non-numeric
     * config_version, lands in the catch and returns the defaults; when reading fails, nothing is
     * written, so a broken file stays in place.
     */
    private static GrayRewardSet loadOrCreate() {
        GrayRewardSet defaults = GrayRewardSet.defaults();
        try {
            // Creates the tidalcommission folder first so the write below can open the file.
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.notExists(CONFIG_PATH)) {
                write(defaults);
                return defaults;
            }

            try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                // Gson yields null for an empty file, which is treated the same as a missing one.
                if (root == null) {
                    write(defaults);
                    return defaults;
                }
                if (!root.has("config_version") || root.get("config_version").getAsInt() != CONFIG_VERSION) {
                    write(defaults);
                    return defaults;
                }

                GrayRewardSet parsed = parse(root, defaults);
                write(parsed);
                return parsed;
            }
        } catch (Exception ignored) {
            return defaults;
        }
    }

    private static GrayRewardSet parse(JsonObject root, GrayRewardSet defaults) {
        // A missing or non-object gray_rewards becomes an empty object, so each tier then falls
        // back to its default list.
        JsonObject pools = root.has("gray_rewards") && root.get("gray_rewards").isJsonObject()
                ? root.getAsJsonObject("gray_rewards")
                : new JsonObject();
        return new GrayRewardSet(
                parseTierBundles(pools, "tier_1", defaults.tier1()),
                parseTierBundles(pools, "tier_2", defaults.tier2()),
                parseTierBundles(pools, "tier_3", defaults.tier3())
        );
    }

    /**
     * Returns fallback when the key is missing, is not an array, or holds no valid bundle, so a
     * parsed tier keeps at least its default bundles. Non-object entries and bundles rejected by
     * parseBundle are skipped one by one; for example [{"weight":5}] has no primary, so the whole
     * tier keeps its defaults.
     */
    private static List<RewardBundle> parseTierBundles(JsonObject pools, String key, List<RewardBundle> fallback) {
        if (!pools.has(key) || !pools.get(key).isJsonArray()) {
            return fallback;
        }
        List<RewardBundle> bundles = new ArrayList<>();
        for (JsonElement element : pools.getAsJsonArray(key)) {
            if (!element.isJsonObject()) {
                continue;
            }
            RewardBundle bundle = parseBundle(element.getAsJsonObject());
            if (bundle != null) {
                bundles.add(bundle);
            }
        }
        return bundles.isEmpty() ? fallback : List.copyOf(bundles);
    }

    /**
     * A bundle needs an object primary that parses; extras are optional, and malformed ones are
     * skipped individually.
     */
    private static RewardBundle parseBundle(JsonObject json) {
        if (json == null || !json.has("primary") || !json.get("primary").isJsonObject()) {
            return null;
        }
        // Weight defaults to 10 and is raised to at least 1, so a configured 0 or -3 still counts
        // as 1 in the draw.
        int weight = json.has("weight") ? Math.max(1, json.get("weight").getAsInt()) : 10;
        TaskReward primary = parseReward(json.getAsJsonObject("primary"));
        if (primary == null) {
            return null;
        }
        List<TaskReward> extras = new ArrayList<>();
        if (json.has("extras") && json.get("extras").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("extras")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                TaskReward reward = parseReward(element.getAsJsonObject());
                if (reward != null) {
                    extras.add(reward);
                }
            }
        }
        return new RewardBundle(weight, primary, List.copyOf(extras));
    }

    private static TaskReward parseReward(JsonObject json) {
        if (json == null) {
            return null;
        }
        // A missing item id becomes minecraft:air.
        String itemId = json.has("item") ? json.get("item").getAsString() : "minecraft:air";
        int min = 1;
        int max = 1;
        // count may be an array [min, max] or a single number: [4] and 4 both give 4..4, [2, 6]
        // gives 2..6, and an empty array or no count keeps 1..1.
        if (json.has("count") && json.get("count").isJsonArray()) {
            JsonArray counts = json.getAsJsonArray("count");
            if (counts.size() > 0) {
                min = counts.get(0).getAsInt();
                max = counts.size() >= 2 ? counts.get(1).getAsInt() : min;
            }
        } else if (json.has("count")) {
            min = max = json.get("count").getAsInt();
        }
        String display = json.has("display") ? json.get("display").getAsString() : "";
        // Both bounds are raised to at least 1, so a count of 0 becomes 1..1.
        return new TaskReward(itemId, Math.max(1, min), Math.max(1, max), display);
    }

    /**
     * Emits the same layout that parse reads, so a file written here loads back to an equal set.
     * An IOException propagates to loadOrCreate, whose catch then returns the defaults even when
     * parsing succeeded.
     */
    private static void write(GrayRewardSet set) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("config_version", CONFIG_VERSION);
        JsonObject pools = new JsonObject();
        pools.add("tier_1", toJsonArray(set.tier1()));
        pools.add("tier_2", toJsonArray(set.tier2()));
        pools.add("tier_3", toJsonArray(set.tier3()));
        root.add("gray_rewards", pools);
        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
    }

    private static JsonArray toJsonArray(List<RewardBundle> bundles) {
        JsonArray array = new JsonArray();
        for (RewardBundle bundle : bundles) {
            JsonObject object = new JsonObject();
            object.addProperty("weight", bundle.weight());
            object.add("primary", toJsonReward(bundle.primary()));
            JsonArray extras = new JsonArray();
            for (TaskReward reward : bundle.extras()) {
                extras.add(toJsonReward(reward));
            }
            object.add("extras", extras);
            array.add(object);
        }
        return array;
    }

    /**
     * Equal bounds are written as a plain number and unequal ones as a two-element array, the two
     * forms parseReward accepts; a null or blank display is omitted and reads back as an empty
     * string.
     */
    private static JsonObject toJsonReward(TaskReward reward) {
        JsonObject object = new JsonObject();
        object.addProperty("item", reward.itemId());
        if (reward.minCount() == reward.maxCount()) {
            object.addProperty("count", reward.minCount());
        } else {
            JsonArray count = new JsonArray();
            count.add(reward.minCount());
            count.add(reward.maxCount());
            object.add("count", count);
        }
        if (reward.display() != null && !reward.display().isBlank()) {
            object.addProperty("display", reward.display());
        }
        return object;
    }

    public record GrayRewardSet(List<RewardBundle> tier1, List<RewardBundle> tier2, List<RewardBundle> tier3) {
        /**
         * Built-in pools used when the file is absent or invalid, and as per-tier fallbacks; the
         * weights in each tier sum to 24, 22 and 22.
         */
        public static GrayRewardSet defaults() {
            return new GrayRewardSet(
                    List.of(
                            new RewardBundle(10, new TaskReward("minecraft:gold_ingot", 8, 10, "Gold Ingots x8~10"), List.of(
                                    new TaskReward("minecraft:gunpowder", 8, 12, "Gunpowder x8~12")
                            )),
                            new RewardBundle(8, new TaskReward("minecraft:obsidian", 8, 10, "Obsidian x8~10"), List.of(
                                    new TaskReward("minecraft:amethyst_shard", 8, 12, "Amethyst Shards x8~12")
                            )),
                            new RewardBundle(6, new TaskReward("minecraft:emerald", 10, 14, "Emeralds x10~14"), List.of(
                                    new TaskReward("minecraft:redstone", 10, 14, "Redstone x10~14")
                            ))
                    ),
                    List.of(
                            new RewardBundle(10, new TaskReward("minecraft:ender_pearl", 6, 8, "Ender Pearls x6~8"), List.of(
                                    new TaskReward("minecraft:gold_ingot", 10, 14, "Gold Ingots x10~14")
                            )),
                            new RewardBundle(7, new TaskReward("minecraft:blaze_powder", 10, 12, "Blaze Powder x10~12"), List.of(
                                    new TaskReward("minecraft:obsidian", 8, 12, "Obsidian x8~12")
                            )),
                            new RewardBundle(5, new TaskReward("minecraft:crying_obsidian", 6, 8, "Crying Obsidian x6~8"), List.of(
                                    new TaskReward("minecraft:amethyst_shard", 10, 14, "Amethyst Shards x10~14")
                            ))
                    ),
                    List.of(
                            new RewardBundle(10, new TaskReward("minecraft:ender_eye", 4, 6, "Eyes of Ender x4~6"), List.of(
                                    new TaskReward("minecraft:gold_ingot", 8, 12, "Gold Ingots x8~12")
                            )),
                            new RewardBundle(7, new TaskReward("minecraft:experience_bottle", 10, 16, "Bottles o' Enchanting x10~16"), List.of(
                                    new TaskReward("minecraft:ender_pearl", 8, 12, "Ender Pearls x8~12")
                            )),
                            new RewardBundle(5, new TaskReward("minecraft:end_crystal", 2, 3, "End Crystals x2~3"), List.of(
                                    new TaskReward("minecraft:crying_obsidian", 8, 12, "Crying Obsidian x8~12")
                            ))
                    )
            );
        }

        /**
         * Clamps tier to 1..3 first, so 0 or a negative tier picks tier 1 and 4 or more picks tier
         * 3. Returns null only when the chosen list is empty. Weights below 1 count as 1 here too,
         * matching parseBundle.
         */
        public RewardBundle randomBundleForTier(int tier, RandomSource random) {
            List<RewardBundle> bundles = switch (Math.max(1, Math.min(3, tier))) {
                case 1 -> tier1;
                case 2 -> tier2;
                default -> tier3;
            };
            if (bundles.isEmpty()) {
                return null;
            }
            int total = 0;
            for (RewardBundle bundle : bundles) {
                total += Math.max(1, bundle.weight());
            }
            // With the default tier 1 weights 10, 8 and 6, total is 24 and roll falls in 0..23:
            // rolls 0..9 return the gold bundle, 10..17 the obsidian one, and 18..23 the emerald
            // one.
            int roll = random.nextInt(total);
            int cursor = 0;
            for (RewardBundle bundle : bundles) {
                cursor += Math.max(1, bundle.weight());
                if (roll < cursor) {
                    return bundle;
                }
            }
            // Because roll is below total and cursor reaches total on the last bundle, the loop
            // returns before this line; it gives the method a final return.
            return bundles.get(0);
        }
    }

    /**
     * One weighted entry: a required primary reward plus a list of extras, possibly empty.
     */
    public record RewardBundle(int weight, TaskReward primary, List<TaskReward> extras) {
    }
}
