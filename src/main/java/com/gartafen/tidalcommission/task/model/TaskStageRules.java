/*
 * Gates and scales a task's weight by the set of stage names currently reached. permits needs
 * every requiresAll stage, at least one requiresAny stage when that list is non-empty, and none of
 * the excluded stages. effectiveWeight applies that test first, then each matching WeightModifier
 * in list order. Each modifier uses the same three-list test.
 */
package com.gartafen.tidalcommission.task.model;

import java.util.List;
import java.util.Set;

public record TaskStageRules(
        List<String> requiresAll,
        List<String> requiresAny,
        List<String> excludes,
        List<WeightModifier> weightModifiers) {
    public static final TaskStageRules EMPTY = new TaskStageRules(List.of(), List.of(), List.of(), List.of());

    public boolean isEmpty() {
        return requiresAll.isEmpty() && requiresAny.isEmpty() && excludes.isEmpty() && weightModifiers.isEmpty();
    }

    /**
     * A null stage set counts as empty, so it passes only when requiresAll and requiresAny are
     * both empty.
     */
    public boolean permits(Set<String> stages) {
        var safeStages = stages == null ? Set.<String>of() : stages;
        if (!safeStages.containsAll(requiresAll)) {
            return false;
        }
        if (!requiresAny.isEmpty() && requiresAny.stream().noneMatch(safeStages::contains)) {
            return false;
        }
        return excludes.stream().noneMatch(safeStages::contains);
    }

    /**
     * Disallowed stages give 0. Otherwise the base is raised to at least 1, and each matching
     * modifier multiplies and then adds: base 10 with (x2, +1) and (x1, +5) both matching gives
     * 10*2+1=21, then 21*1+5=26.
     */
    public int effectiveWeight(int baseWeight, Set<String> stages) {
        if (!permits(stages)) {
            return 0;
        }

        double value = Math.max(1, baseWeight);
        for (var modifier : weightModifiers) {
            if (modifier.matches(stages)) {
                value *= modifier.multiply();
                value += modifier.add();
            }
        }
        // Rounds to the nearest whole number, so 2.5 gives 3.
        return (int) Math.round(value);
    }

    public record WeightModifier(
            List<String> requiresAll,
            List<String> requiresAny,
            List<String> excludes,
            double multiply,
            double add) {
        public boolean matches(Set<String> stages) {
            var safeStages = stages == null ? Set.<String>of() : stages;
            if (!safeStages.containsAll(requiresAll)) {
                return false;
            }
            if (!requiresAny.isEmpty() && requiresAny.stream().noneMatch(safeStages::contains)) {
                return false;
            }
            return excludes.stream().noneMatch(safeStages::contains);
        }
    }
}
