/*
 * Copies per-tier timing settings from CommissionConfig into a record that fills in defaults for
 * missing tiers and converts day counts to ticks or milliseconds, each with a minimum floor.
 */
package com.gartafen.tidalcommission.config;

import java.util.Map;

public final class PenaltyConfig {
    /**
     * 24000 ticks per day for task duration; DAY_MILLIS below is 20 real minutes, used for
     * penalties and cooldowns.
     */
    private static final double DAY_TICKS = 20.0D * 60.0D * 20.0D;
    private static final double DAY_MILLIS = 20.0D * 60.0D * 1000.0D;

    private PenaltyConfig() {
    }

    /**
     * Reads CommissionConfig on every call, so the returned record reflects the latest reload.
     */
    public static synchronized TimingRules get() {
        CommissionConfig.TimingRules timing = CommissionConfig.get().timing();
        return new TimingRules(
                timing.taskDurationDays(),
                timing.abandonPenaltyDays(),
                timing.expiredPenaltyDays(),
                timing.completionCooldownDays()
        );
    }

    public static synchronized void reload() {
        CommissionConfig.reload();
    }

    public record TimingRules(
            Map<Integer, Double> taskDurationDays,
            Map<Integer, Double> abandonPenaltyDays,
            Map<Integer, Double> expiredPenaltyDays,
            Map<Integer, Double> completionCooldownDays
    ) {
        /**
         * Tiers absent from the maps use 0.8 days of task time, a 0.5-day abandon penalty, a
         * 0.4-day expiry penalty and a 0.2-day completion cooldown.
         */
        public double taskDurationDays(int tier) {
            return taskDurationDays.getOrDefault(tier, 0.8D);
        }

        public long taskDurationTicks(int tier) {
            // 0.8 days gives 19200 ticks; zero or negative values are raised to 200 ticks.
            return Math.max(200L, Math.round(taskDurationDays(tier) * DAY_TICKS));
        }

        public double abandonPenaltyDays(int tier) {
            return abandonPenaltyDays.getOrDefault(tier, 0.5D);
        }

        public long abandonPenaltyMillis(int tier) {
            // 0.5 days is 600,000 ms (10 minutes); this and the other millisecond results are
            // never below one second.
            return Math.max(1_000L, Math.round(abandonPenaltyDays(tier) * DAY_MILLIS));
        }

        public double expiredPenaltyDays(int tier) {
            return expiredPenaltyDays.getOrDefault(tier, 0.4D);
        }

        public long expiredPenaltyMillis(int tier) {
            return Math.max(1_000L, Math.round(expiredPenaltyDays(tier) * DAY_MILLIS));
        }

        public double completionCooldownDays(int tier) {
            return completionCooldownDays.getOrDefault(tier, 0.2D);
        }

        public long completionCooldownMillis(int tier) {
            return Math.max(1_000L, Math.round(completionCooldownDays(tier) * DAY_MILLIS));
        }
    }
}
