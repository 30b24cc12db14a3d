/*
 * Holds the timing rules for revealing and expiring offers, normalized on construction, and
 * converts their day values into game ticks or milliseconds.
 */
package com.gartafen.tidalcommission.config;

public record OfferRotationRules(
        boolean enabled,
        double autoRevealIntervalDays,
        int autoRevealCount,
        double acceptDeadlineDays,
        double expiredOfferCooldownDays
) {
    /**
     * A day is 24000 game ticks for the tick conversions and 20 real minutes (1,200,000 ms) for
     * the cooldown.
     */
    private static final double DAY_TICKS = 24000.0D;
    private static final double DAY_MILLIS = 20.0D * 60.0D * 1000.0D;
    private static final double DEFAULT_ACCEPT_DEADLINE_DAYS = 0.5D;

    /**
     * Negative intervals and cooldowns become 0, the reveal count is held to 1..5, and a deadline
     * of 0 or less falls back to half a day.
     */
    public OfferRotationRules {
        autoRevealIntervalDays = Math.max(0.0D, autoRevealIntervalDays);
        autoRevealCount = Math.max(1, Math.min(5, autoRevealCount));
        acceptDeadlineDays = acceptDeadlineDays > 0.0D ? acceptDeadlineDays : DEFAULT_ACCEPT_DEADLINE_DAYS;
        expiredOfferCooldownDays = Math.max(0.0D, expiredOfferCooldownDays);
    }

    public static OfferRotationRules defaults() {
        return new OfferRotationRules(true, 0.5D, 1, DEFAULT_ACCEPT_DEADLINE_DAYS, 0.1D);
    }

    public long autoRevealIntervalTicks() {
        // 0.5 days gives 12000 ticks; 0.005 rounds to 120 and is raised to 200, while 0 stays 0.
        return autoRevealIntervalDays <= 0.0D ? 0L : Math.max(200L, Math.round(autoRevealIntervalDays * DAY_TICKS));
    }

    public long acceptDeadlineTicks() {
        return Math.max(200L, Math.round(acceptDeadlineDays * DAY_TICKS));
    }

    public long expiredOfferCooldownMillis() {
        return expiredOfferCooldownDays <= 0.0D ? 0L : Math.max(1_000L, Math.round(expiredOfferCooldownDays * DAY_MILLIS));
    }
}
