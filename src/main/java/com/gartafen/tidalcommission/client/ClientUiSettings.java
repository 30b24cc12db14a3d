/*
 * Keeps the client's HUD and toast preferences in static fields. It fills them once from a
 * pretty-printed JSON file under the config directory when the class is first initialized, then
 * rewrites the whole file after every setter, cycle or reset. Getters read the fields directly,
 * and hudScale and hudOpacity turn the stored percents into fractions, so 75 becomes 0.75F. The
 * values load accepts match the steps the cycle methods walk through, except that margins are only
 * clamped to 0..128, so a hand-edited margin of 10 survives until the next cycle moves it to 16.
 */
package com.gartafen.tidalcommission.client;

import com.gartafen.tidalcommission.TidalCommissionMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLPaths;

public final class ClientUiSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("tidalcommission").resolve("client_ui.json");

    /**
     * The field initializers hold the defaults, and resetDefaults repeats the same values, so the
     * two must change together.
     */
    private static boolean trackerEnabled = false;
    private static HudAnchor hudAnchor = HudAnchor.TOP_RIGHT;
    private static int hudScalePercent = 75;
    private static int hudOpacityPercent = 60;
    private static int hudHorizontalMargin = 0;
    private static int hudVerticalMargin = 0;
    private static int maxTrackedTasks = 3;
    private static int expandedObjectiveLines = 2;
    private static boolean completionToasts = true;
    private static boolean offerToasts = true;

    static {
        load();
    }

    private ClientUiSettings() {
    }

    public static boolean trackerEnabled() {
        return trackerEnabled;
    }

    public static HudAnchor hudAnchor() {
        return hudAnchor;
    }

    public static int hudScalePercent() {
        return hudScalePercent;
    }

    public static float hudScale() {
        return hudScalePercent / 100.0F;
    }

    public static int hudOpacityPercent() {
        return hudOpacityPercent;
    }

    public static float hudOpacity() {
        return hudOpacityPercent / 100.0F;
    }

    public static int hudHorizontalMargin() {
        return hudHorizontalMargin;
    }

    public static int hudVerticalMargin() {
        return hudVerticalMargin;
    }

    public static int maxTrackedTasks() {
        return maxTrackedTasks;
    }

    public static int expandedObjectiveLines() {
        return expandedObjectiveLines;
    }

    public static boolean completionToasts() {
        return completionToasts;
    }

    public static boolean offerToasts() {
        return offerToasts;
    }

    public static void setTrackerEnabled(boolean value) {
        trackerEnabled = value;
        save();
    }

    public static void cycleHudAnchor() {
        HudAnchor[] values = HudAnchor.values();
        // Steps through the constants in declaration order and wraps from BOTTOM_LEFT back to
        // TOP_RIGHT; the file stores serializedName, so reordering the constants changes only the
        // cycle order.
        hudAnchor = values[(hudAnchor.ordinal() + 1) % values.length];
        save();
    }

    public static void cycleHudScale() {
        // 75 goes to 100, 100 goes to 125, and 125 or any other value goes back to 75.
        hudScalePercent = switch (hudScalePercent) {
            case 75 -> 100;
            case 100 -> 125;
            default -> 75;
        };
        save();
    }

    public static void cycleHudOpacity() {
        // Cycles 40, 60, 80, 100 and back to 40; a value outside that set restarts at 40.
        hudOpacityPercent = switch (hudOpacityPercent) {
            case 40 -> 60;
            case 60 -> 80;
            case 80 -> 100;
            default -> 40;
        };
        save();
    }

    public static void cycleHudHorizontalMargin() {
        hudHorizontalMargin = nextMargin(hudHorizontalMargin);
        save();
    }

    public static void cycleHudVerticalMargin() {
        hudVerticalMargin = nextMargin(hudVerticalMargin);
        save();
    }

    public static void cycleMaxTrackedTasks() {
        // Cycles 1, 2, 3 and back to 1; any value of 3 or more restarts at 1.
        maxTrackedTasks = maxTrackedTasks >= 3 ? 1 : maxTrackedTasks + 1;
        save();
    }

    public static void cycleExpandedObjectiveLines() {
        expandedObjectiveLines = expandedObjectiveLines >= 2 ? 1 : expandedObjectiveLines + 1;
        save();
    }

    public static void setCompletionToasts(boolean value) {
        completionToasts = value;
        save();
    }

    public static void setOfferToasts(boolean value) {
        offerToasts = value;
        save();
    }

    public static void resetDefaults() {
        trackerEnabled = false;
        hudAnchor = HudAnchor.TOP_RIGHT;
        hudScalePercent = 75;
        hudOpacityPercent = 60;
        hudHorizontalMargin = 0;
        hudVerticalMargin = 0;
        maxTrackedTasks = 3;
        expandedObjectiveLines = 2;
        completionToasts = true;
        offerToasts = true;
        save();
    }

    private static void load() {
        // With no file the defaults stay in place, and nothing is written until a setter runs.
        if (!Files.isRegularFile(PATH)) {
            return;
        }
        try {
            // Malformed JSON or a root that is not an object throws here and is caught below,
            // leaving every field at its default.
            JsonObject root = JsonParser.parseString(Files.readString(PATH, StandardCharsets.UTF_8)).getAsJsonObject();
            // Each read falls back to the field's current value, so a missing key keeps the
            // default.
            trackerEnabled = booleanValue(root, "tracker_enabled", trackerEnabled);
            completionToasts = booleanValue(root, "completion_toasts", completionToasts);
            offerToasts = booleanValue(root, "offer_toasts", offerToasts);
            // An unrecognised anchor name resolves to TOP_RIGHT.
            hudAnchor = HudAnchor.fromSerializedName(stringValue(root, "hud_anchor", hudAnchor.serializedName));
            // A value outside the allowed set drops to the first entry, so a stored scale of 90
            // becomes 75.
            hudScalePercent = allowedValue(intValue(root, "hud_scale_percent", hudScalePercent), 75, 100, 125);
            hudOpacityPercent = allowedValue(intValue(root, "hud_opacity_percent", hudOpacityPercent), 40, 60, 80, 100);
            // Margins are clamped rather than snapped to a step, so 200 loads as 128 and -5 loads
            // as 0.
            hudHorizontalMargin = Mth.clamp(intValue(root, "hud_horizontal_margin", hudHorizontalMargin), 0, 128);
            hudVerticalMargin = Mth.clamp(intValue(root, "hud_vertical_margin", hudVerticalMargin), 0, 128);
            maxTrackedTasks = Mth.clamp(intValue(root, "max_tracked_tasks", maxTrackedTasks), 1, 3);
            expandedObjectiveLines = Mth.clamp(intValue(root, "expanded_objective_lines", expandedObjectiveLines), 1, 2);
        } catch (Exception exception) {
            TidalCommissionMod.LOGGER.warn("[tidalcommission] Could not read client UI settings from {}", PATH, exception);
        }
    }

    private static void save() {
        // These key names must match the ones read in load, or a saved value would be ignored on
        // the next start.
        JsonObject root = new JsonObject();
        root.addProperty("tracker_enabled", trackerEnabled);
        root.addProperty("hud_anchor", hudAnchor.serializedName);
        root.addProperty("hud_scale_percent", hudScalePercent);
        root.addProperty("hud_opacity_percent", hudOpacityPercent);
        root.addProperty("hud_horizontal_margin", hudHorizontalMargin);
        root.addProperty("hud_vertical_margin", hudVerticalMargin);
        root.addProperty("max_tracked_tasks", maxTrackedTasks);
        root.addProperty("expanded_objective_lines", expandedObjectiveLines);
        root.addProperty("completion_toasts", completionToasts);
        root.addProperty("offer_toasts", offerToasts);
        try {
            // Creates the config subfolder on first save; CREATE with TRUNCATE_EXISTING replaces
            // any earlier contents instead of appending to them.
            Files.createDirectories(PATH.getParent());
            Files.writeString(
                    PATH,
                    GSON.toJson(root),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException exception) {
            // A failed write is only logged, so the in-memory setting stays changed for this
            // session.
            TidalCommissionMod.LOGGER.warn("[tidalcommission] Could not save client UI settings to {}", PATH, exception);
        }
    }

    private static boolean booleanValue(JsonObject root, String key, boolean fallback) {
        // A JSON null, array or object is not a primitive and yields the fallback; a string
        // primitive is parsed as text, so "yes" reads as false.
        return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsBoolean() : fallback;
    }

    private static int intValue(JsonObject root, String key, int fallback) {
        // A numeric string such as "100" parses, but a non-numeric one throws and stops the rest
        // of load.
        return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsInt() : fallback;
    }

    private static String stringValue(JsonObject root, String key, String fallback) {
        return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsString() : fallback;
    }

    /**
     * Returns the value if it equals any candidate, otherwise the first candidate; for opacity
     * that is 40, not the default 60.
     */
    private static int allowedValue(int value, int... allowed) {
        for (int candidate : allowed) {
            if (value == candidate) {
                return value;
            }
        }
        return allowed[0];
    }

    private static int nextMargin(int current) {
        // Returns the first step above current, so 0 goes to 8 and 10 goes to 16; 128 or more
        // wraps to 0.
        int[] values = { 0, 8, 16, 24, 32, 48, 64, 96, 128 };
        for (int value : values) {
            if (value > current) {
                return value;
            }
        }
        return 0;
    }

    public enum HudAnchor {
        TOP_RIGHT("top_right", "screen.tidalcommission.config.anchor.top_right"),
        TOP_LEFT("top_left", "screen.tidalcommission.config.anchor.top_left"),
        BOTTOM_RIGHT("bottom_right", "screen.tidalcommission.config.anchor.bottom_right"),
        BOTTOM_LEFT("bottom_left", "screen.tidalcommission.config.anchor.bottom_left");

        /**
         * The lowercase name stored in the JSON file; translationKey is the key used for UI text.
         */
        private final String serializedName;
        private final String translationKey;

        HudAnchor(String serializedName, String translationKey) {
            this.serializedName = serializedName;
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }

        /**
         * Matches ignoring case, so "TOP_LEFT" also loads; anything else, including null, gives
         * TOP_RIGHT.
         */
        private static HudAnchor fromSerializedName(String value) {
            for (HudAnchor anchor : values()) {
                if (anchor.serializedName.equalsIgnoreCase(value)) {
                    return anchor;
                }
            }
            return TOP_RIGHT;
        }
    }
}
