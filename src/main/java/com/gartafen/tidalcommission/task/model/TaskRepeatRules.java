package com.gartafen.tidalcommission.task.model;

import java.util.Locale;

/**
 * How often one player may complete a task. A maxCompletions of 0 means no cap; the cooldown is
 * read only by COOLDOWN mode.
 */
public record TaskRepeatRules(Mode mode, long cooldownSeconds, int maxCompletions) {
    public static final TaskRepeatRules UNLIMITED = new TaskRepeatRules(Mode.UNLIMITED, 0L, 0);

    /**
     * A null mode becomes UNLIMITED, and negative numbers become 0.
     */
    public TaskRepeatRules {
        mode = mode == null ? Mode.UNLIMITED : mode;
        cooldownSeconds = Math.max(0L, cooldownSeconds);
        maxCompletions = Math.max(0, maxCompletions);
    }

    public enum Mode {
        UNLIMITED("unlimited"),
        ONCE("once"),
        COOLDOWN("cooldown"),
        DAILY("daily"),
        WEEKLY("weekly");

        private final String id;

        Mode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Null or unknown ids fall back to UNLIMITED.
         */
        public static Mode fromId(String id) {
            var normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
            for (var mode : values()) {
                if (mode.id.equals(normalized)) {
                    return mode;
                }
            }
            return UNLIMITED;
        }

        /**
         * Cycles in declaration order, wrapping back to UNLIMITED.
         */
        public Mode next() {
            return switch (this) {
                case UNLIMITED -> ONCE;
                case ONCE -> COOLDOWN;
                case COOLDOWN -> DAILY;
                case DAILY -> WEEKLY;
                case WEEKLY -> UNLIMITED;
            };
        }
    }
}
