/*
 * Identifies where a task comes from by a normalized id, with three shared constants and room for
 * any other id. The constructor and fromId normalize the same way, so equality compares trimmed,
 * lower-cased ids.
 */
package com.gartafen.tidalcommission.task.model;

import java.util.Locale;

public record TaskSource(String id) {
    public static final TaskSource OFFICIAL = new TaskSource("official");
    public static final TaskSource FOLK = new TaskSource("folk");
    public static final TaskSource GRAY = new TaskSource("gray");

    public TaskSource {
        id = normalize(id);
    }

    /**
     * Returns the shared constant for the three known ids and a new instance otherwise; since
     * records compare by id, " Gray " equals GRAY either way.
     */
    public static TaskSource fromId(String id) {
        var normalized = normalize(id);
        if (OFFICIAL.id.equals(normalized)) {
            return OFFICIAL;
        }
        if (FOLK.id.equals(normalized)) {
            return FOLK;
        }
        if (GRAY.id.equals(normalized)) {
            return GRAY;
        }
        return new TaskSource(normalized);
    }

    public boolean isGray() {
        return GRAY.id.equals(id);
    }

    private static String normalize(String id) {
        // Null or blank ids default to the official id.
        if (id == null || id.isBlank()) {
            return OFFICIAL.id;
        }
        return id.trim().toLowerCase(Locale.ROOT);
    }
}
