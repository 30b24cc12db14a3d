/*
 * Decides how many of a task's objectives must be done: all of them, any one, or at least a set
 * number. requiredFor turns the mode into a concrete count for a given total, and isSatisfied
 * compares a completed count against it.
 */
package com.gartafen.tidalcommission.task.model;

import java.util.Locale;

public record TaskObjectiveRules(Mode mode, int requiredCount) {
    public static final TaskObjectiveRules ALL = new TaskObjectiveRules(Mode.ALL, 0);

    public TaskObjectiveRules {
        mode = mode == null ? Mode.ALL : mode;
        requiredCount = Math.max(0, requiredCount);
    }

    /**
     * Negative totals count as 0, and then every mode needs 0. AT_LEAST is clamped between 1 and
     * the total, so a required count of 5 out of 3 objectives needs 3, and 0 out of 3 needs 1.
     */
    public int requiredFor(int total) {
        int safeTotal = Math.max(0, total);
        return switch (mode) {
            case ALL -> safeTotal;
            case ANY -> Math.min(1, safeTotal);
            case AT_LEAST -> Math.min(safeTotal, Math.max(1, requiredCount));
        };
    }

    public boolean isSatisfied(int completed, int total) {
        return completed >= requiredFor(total);
    }

    public enum Mode {
        ALL("all"),
        ANY("any"),
        AT_LEAST("at_least");

        private final String id;

        Mode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Matching ignores case and surrounding spaces; unknown, blank or null ids fall back to
         * ALL.
         */
        public static Mode fromId(String id) {
            var normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
            for (var mode : values()) {
                if (mode.id.equals(normalized)) {
                    return mode;
                }
            }
            return ALL;
        }

        public Mode next() {
            return switch (this) {
                case ALL -> ANY;
                case ANY -> AT_LEAST;
                case AT_LEAST -> ALL;
            };
        }
    }
}
