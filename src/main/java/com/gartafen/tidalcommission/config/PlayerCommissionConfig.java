/*
 * Keeps the rules for player-made commissions in a JSON file in the config folder and caches them
 * in memory between loads. loadOrCreate reads each key with its own fallback, applies lower bounds
 * and rewrites the file in normalized form. saveSettings builds rules from an NBT tag with tighter
 * ranges, writes them, and updates the cache only when the write succeeds. get, reload and
 * saveSettings all lock on the class, so they never interleave.
 */
package com.gartafen.tidalcommission.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.fml.loading.FMLPaths;

public final class PlayerCommissionConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("tidalcommission")
            .resolve("player_commissions.json");

    /**
     * Shared by get, reload and saveSettings; null only before the first load.
     */
    private static Rules cached;

    private PlayerCommissionConfig() {
    }

    public static synchronized Rules get() {
        if (cached == null) {
            cached = loadOrCreate();
        }
        return cached;
    }

    public static synchronized void reload() {
        cached = loadOrCreate();
    }

    /**
     * Every field comes from the tag and is clamped; a key absent from the tag reads as 0 or false
     * and is raised to the field's minimum. maxAcceptsLimit is clamped first because it caps the
     * default: a limit of 5 with a default of 8 stores 5.
     */
    public static synchronized SaveResult saveSettings(CompoundTag data) {
        Rules current = get();
        int maxAcceptsLimit = clamp(data.getInt("playerMaxAcceptsLimit"), 1, 1000);
        Rules updated = new Rules(
                data.getBoolean("playerCommissionsEnabled"),
                clamp(data.getInt("playerMaxOpen"), 1, 64),
                clamp(data.getDouble("playerExpireDays"), 0.01D, 3650.0D),
                clamp(data.getInt("playerRewardSlots"), 1, 9),
                clamp(data.getInt("playerMaxRequirementCount"), 1, 999999),
                clamp(data.getInt("playerDefaultMaxAccepts"), 1, maxAcceptsLimit),
                maxAcceptsLimit,
                clamp(data.getInt("playerPickWeight"), 0, 1000),
                data.getBoolean("playerBroadcastCompletion")
        );
        // The cache changes only after the file is written, so a failed write leaves the rules in
        // memory unchanged. The returned detail is the exception message, or the exception's class
        // name when the message is null.
        try {
            write(updated);
            cached = updated;
            return new SaveResult(true, "command.tidalcommission.config_saved", "");
        } catch (Exception exception) {
            cached = current;
            return new SaveResult(
                    false,
                    "command.tidalcommission.config_save_failed",
                    exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()
            );
        }
    }

    /**
     * A missing or empty file is replaced with defaults. Otherwise each key falls back to its own
     * default when missing or of the wrong type, so one bad value does not discard the rest.
     * Malformed JSON or a failed write lands in the catch and returns defaults.
     */
    private static Rules loadOrCreate() {
        Rules defaults = Rules.defaults();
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
                // Only lower bounds apply here, except reward_slots, which is held to 1..9; pick
                // weight may be 0, the counts must be at least 1, and expire_days at least 0.01.
                Rules parsed = new Rules(
                        booleanValue(root, "enabled", defaults.enabled()),
                        Math.max(1, integerValue(root, "max_open_per_player", defaults.maxOpenPerPlayer())),
                        Math.max(0.01D, doubleValue(root, "expire_days", defaults.expireDays())),
                        Math.max(1, Math.min(9, integerValue(root, "reward_slots", defaults.rewardSlots()))),
                        Math.max(1, integerValue(root, "max_requirement_count", defaults.maxRequirementCount())),
                        Math.max(1, integerValue(root, "default_max_accepts", defaults.defaultMaxAccepts())),
                        Math.max(1, integerValue(root, "max_accepts_limit", defaults.maxAcceptsLimit())),
                        Math.max(0, integerValue(root, "player_commission_pick_weight", defaults.playerCommissionPickWeight())),
                        booleanValue(root, "broadcast_completion", defaults.broadcastCompletion())
                );
                // Writing back fills in missing keys and replaces out-of-range values, so after a
                // successful load the file matches the rules in memory.
                write(parsed);
                return parsed;
            }
        } catch (Exception ignored) {
            return defaults;
        }
    }

    private static void write(Rules rules) throws Exception {
        JsonObject root = new JsonObject();
        root.addProperty("enabled", rules.enabled());
        root.addProperty("max_open_per_player", rules.maxOpenPerPlayer());
        root.addProperty("expire_days", rules.expireDays());
        root.addProperty("reward_slots", rules.rewardSlots());
        root.addProperty("max_requirement_count", rules.maxRequirementCount());
        root.addProperty("default_max_accepts", rules.defaultMaxAccepts());
        root.addProperty("max_accepts_limit", rules.maxAcceptsLimit());
        root.addProperty("player_commission_pick_weight", rules.playerCommissionPickWeight());
        root.addProperty("broadcast_completion", rules.broadcastCompletion());
        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
    }

    /**
     * A wrong type, such as a string where a number is expected, makes getAs* throw, and this
     * helper and the two below turn that exception into the fallback.
     */
    private static boolean booleanValue(JsonObject json, String key, boolean fallback) {
        try {
            return json.has(key) ? json.get(key).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int integerValue(JsonObject json, String key, int fallback) {
        try {
            return json.has(key) ? json.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static double doubleValue(JsonObject json, String key, double fallback) {
        try {
            return json.has(key) ? json.get(key).getAsDouble() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Non-finite input returns the minimum, because Math.max and Math.min would pass NaN through;
     * for example, NaN expire days becomes 0.01.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record SaveResult(boolean success, String messageKey, String detail) {
    }

    public record Rules(
            boolean enabled,
            int maxOpenPerPlayer,
            double expireDays,
            int rewardSlots,
            int maxRequirementCount,
            int defaultMaxAccepts,
            int maxAcceptsLimit,
            int playerCommissionPickWeight,
            boolean broadcastCompletion
    ) {
        public static Rules defaults() {
            // Player commissions start disabled, with 5 open per player, a 7-day expiry, 6 reward
            // slots, a requirement count of up to 999, 1 default accept out of a limit of 8, pick
            // weight 2, and completion broadcasts on.
            return new Rules(false, 5, 7.0D, 6, 999, 1, 8, 2, true);
        }

        public long expireMillis() {
            // Uses 24-hour real days, unlike the 20-minute days in the other rule classes: 7 days
            // gives 604,800,000 ms, and the cast drops any fraction of a millisecond.
            return (long) (expireDays * 24.0D * 60.0D * 60.0D * 1000.0D);
        }
    }
}
