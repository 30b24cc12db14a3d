package com.gartafen.tidalcommission.task.model;

import java.util.Locale;

public enum TaskUnlockMode {
    RANDOM("random"),
    IMMEDIATE("immediate");

    private final String id;

    TaskUnlockMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Steps to the next constant by ordinal and wraps, so IMMEDIATE goes back to RANDOM.
     */
    public TaskUnlockMode next() {
        var values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * Matching ignores case and surrounding spaces; unknown, blank or null ids yield RANDOM.
     */
    public static TaskUnlockMode fromId(String id) {
        var normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (var mode : values()) {
            if (mode.id.equals(normalized)) {
                return mode;
            }
        }
        return RANDOM;
    }
}
