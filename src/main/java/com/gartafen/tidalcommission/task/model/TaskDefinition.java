/*
 * Holds the full description of one task: identity, tier, source, text, weight, duration, accept
 * costs, rewards, stage and objective rules, repeat rules, prerequisites and unlock mode. The two
 * shorter constructors fill the trailing components with defaults and delegate to the canonical
 * one. Its compact body replaces nulls with empty lists or shared default constants and swaps
 * lists for unmodifiable copies. requirements() merges the single primary requirement with the
 * extra ones into one list.
 */
package com.gartafen.tidalcommission.task.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the list, rule, choice-count, prerequisite and unlock components are normalized; id, tier,
 * source, stars, text, weight, duration, requirement, the two costs and the primary reward are
 * stored as given, so requirement and the costs may be null.
 */
public record TaskDefinition(
        String id,
        int tier,
        TaskSource source,
        int stars,
        String briefDescription,
        String fullDescription,
        int weight,
        double duration,
        TaskRequirement requirement,
        TaskCost primaryAcceptCost,
        TaskCost extraAcceptCost,
        TaskReward primaryReward,
        List<TaskReward> extraRewards,
        TaskStageRules stageRules,
        List<TaskRequirement> extraRequirements,
        TaskObjectiveRules objectiveRules,
        List<TaskRewardOption> rewardOptions,
        int rewardChoiceCount,
        TaskRepeatRules repeatRules,
        List<String> prerequisites,
        TaskUnlockMode unlockMode) {
    /**
     * Uses no extra requirements, objective mode ALL, no reward options, unlimited repeats, no
     * prerequisites and RANDOM unlock; the choice count of 1 passed here becomes 0 because there
     * are no options.
     */
    public TaskDefinition(
            String id,
            int tier,
            TaskSource source,
            int stars,
            String briefDescription,
            String fullDescription,
            int weight,
            double duration,
            TaskRequirement requirement,
            TaskCost primaryAcceptCost,
            TaskCost extraAcceptCost,
            TaskReward primaryReward,
            List<TaskReward> extraRewards,
            TaskStageRules stageRules) {
        this(
                id,
                tier,
                source,
                stars,
                briefDescription,
                fullDescription,
                weight,
                duration,
                requirement,
                primaryAcceptCost,
                extraAcceptCost,
                primaryReward,
                extraRewards,
                stageRules,
                List.of(),
                TaskObjectiveRules.ALL,
                List.of(),
                1,
                TaskRepeatRules.UNLIMITED,
                List.of(),
                TaskUnlockMode.RANDOM);
    }

    /**
     * Same as the canonical constructor, with unlock mode fixed to RANDOM.
     */
    public TaskDefinition(
            String id,
            int tier,
            TaskSource source,
            int stars,
            String briefDescription,
            String fullDescription,
            int weight,
            double duration,
            TaskRequirement requirement,
            TaskCost primaryAcceptCost,
            TaskCost extraAcceptCost,
            TaskReward primaryReward,
            List<TaskReward> extraRewards,
            TaskStageRules stageRules,
            List<TaskRequirement> extraRequirements,
            TaskObjectiveRules objectiveRules,
            List<TaskRewardOption> rewardOptions,
            int rewardChoiceCount,
            TaskRepeatRules repeatRules,
            List<String> prerequisites) {
        this(
                id,
                tier,
                source,
                stars,
                briefDescription,
                fullDescription,
                weight,
                duration,
                requirement,
                primaryAcceptCost,
                extraAcceptCost,
                primaryReward,
                extraRewards,
                stageRules,
                extraRequirements,
                objectiveRules,
                rewardOptions,
                rewardChoiceCount,
                repeatRules,
                prerequisites,
                TaskUnlockMode.RANDOM);
    }

    public TaskDefinition {
        // Null lists become empty and non-null ones are replaced by unmodifiable copies, so later
        // changes to the caller's list are not seen; a null element makes List.copyOf throw.
        extraRewards = extraRewards == null ? List.of() : List.copyOf(extraRewards);
        stageRules = stageRules == null ? TaskStageRules.EMPTY : stageRules;
        extraRequirements = extraRequirements == null ? List.of() : List.copyOf(extraRequirements);
        objectiveRules = objectiveRules == null ? TaskObjectiveRules.ALL : objectiveRules;
        rewardOptions = rewardOptions == null ? List.of() : List.copyOf(rewardOptions);
        // Must run after rewardOptions is normalized, since it reads its size. No options give 0;
        // otherwise the count is held between 1 and the option count, so 3 options with a
        // requested 5 give 3, and a requested 0 gives 1.
        rewardChoiceCount = rewardOptions.isEmpty()
                ? 0
                : Math.min(rewardOptions.size(), Math.max(1, rewardChoiceCount));
        repeatRules = repeatRules == null ? TaskRepeatRules.UNLIMITED : repeatRules;
        // Null or blank ids are dropped, the rest are trimmed and then deduplicated in first-seen
        // order, so [" a", "a", ""] becomes ["a"].
        prerequisites = prerequisites == null
                ? List.of()
                : prerequisites.stream()
                        .filter(value -> value != null && !value.isBlank())
                        .map(String::trim)
                        .distinct()
                        .toList();
        unlockMode = unlockMode == null ? TaskUnlockMode.RANDOM : unlockMode;
    }

    /**
     * Returns the primary requirement first, then the extras, as an unmodifiable list; with no
     * primary requirement the already normalized extra list is returned as is.
     */
    public List<TaskRequirement> requirements() {
        if (requirement == null) {
            return extraRequirements;
        }

        var all = new ArrayList<TaskRequirement>(1 + extraRequirements.size());
        all.add(requirement);
        all.addAll(extraRequirements);
        return List.copyOf(all);
    }
}
