/*
 * Converts a TaskDefinition to an NBT compound and back; TaskBoardNbt embeds this compound in each
 * saved slot. write stores each value that read later passes to the TaskDefinition constructor,
 * nesting compounds for requirements, costs, rewards, reward options, objective, repeat and stage
 * rules, and the requirement, cost and reward writers emit an empty compound for a null value.
 * read reverses this while normalising: counts, weight and the reward choice count are raised to
 * at least 1, string lists are trimmed and lower-cased, and missing optional parts take defaults
 * such as TaskObjectiveRules.ALL or TaskStageRules.EMPTY. read returns null when the tag is null
 * or empty or lacks a requirement, a primary accept cost or any reward source, so callers must
 * expect null.
 */
package com.gartafen.tidalcommission.task.runtime;

import com.gartafen.tidalcommission.task.model.TaskCost;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskObjectiveRules;
import com.gartafen.tidalcommission.task.model.TaskRepeatRules;
import com.gartafen.tidalcommission.task.model.TaskRequirement;
import com.gartafen.tidalcommission.task.model.TaskReward;
import com.gartafen.tidalcommission.task.model.TaskRewardOption;
import com.gartafen.tidalcommission.task.model.TaskSource;
import com.gartafen.tidalcommission.task.model.TaskStageRules;
import com.gartafen.tidalcommission.task.model.TaskUnlockMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class TaskDefinitionNbt {
    private TaskDefinitionNbt() {
    }

    /**
     * Optional parts are omitted when null or empty, so the contains checks in read restore their
     * null or default values.
     */
    public static CompoundTag write(TaskDefinition definition) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", definition.id());
        tag.putInt("tier", definition.tier());
        tag.putString("source", definition.source().id());
        tag.putInt("stars", definition.stars());
        tag.putString("briefDescription", definition.briefDescription());
        tag.putString("fullDescription", definition.fullDescription());
        tag.putInt("weight", definition.weight());
        tag.putDouble("duration", definition.duration());
        // The standalone requirement key sits beside the list; read falls back to it only when the
        // list parses to nothing.
        tag.put("requirement", writeRequirement(definition.requirement()));
        ListTag requirements = new ListTag();
        for (TaskRequirement requirement : definition.requirements()) {
            requirements.add(writeRequirement(requirement));
        }
        tag.put("requirements", requirements);
        CompoundTag objectiveRules = new CompoundTag();
        objectiveRules.putString("mode", definition.objectiveRules().mode().id());
        objectiveRules.putInt("requiredCount", definition.objectiveRules().requiredCount());
        tag.put("objectiveRules", objectiveRules);
        // A null cost becomes an empty compound here, which readCost turns back into null, so read
        // would then reject the whole definition.
        tag.put("primaryAcceptCost", writeCost(definition.primaryAcceptCost()));
        if (definition.extraAcceptCost() != null) {
            tag.put("extraAcceptCost", writeCost(definition.extraAcceptCost()));
        }
        if (definition.primaryReward() != null) {
            tag.put("primaryReward", writeReward(definition.primaryReward()));
        }
        ListTag rewards = new ListTag();
        // A null extra reward list is stored as an empty list and therefore reads back as an empty
        // list, not null.
        if (definition.extraRewards() != null) {
            for (TaskReward reward : definition.extraRewards()) {
                rewards.add(writeReward(reward));
            }
        }
        tag.put("extraRewards", rewards);
        ListTag rewardOptions = new ListTag();
        for (TaskRewardOption option : definition.rewardOptions()) {
            CompoundTag optionTag = new CompoundTag();
            optionTag.putString("id", option.id());
            optionTag.putString("display", option.display());
            ListTag optionRewards = new ListTag();
            for (TaskReward reward : option.rewards()) {
                optionRewards.add(writeReward(reward));
            }
            optionTag.put("rewards", optionRewards);
            rewardOptions.add(optionTag);
        }
        tag.put("rewardOptions", rewardOptions);
        // Stored as is; read raises values below 1, e.g. 0, to 1.
        tag.putInt("rewardChoiceCount", definition.rewardChoiceCount());
        CompoundTag repeatRules = new CompoundTag();
        repeatRules.putString("mode", definition.repeatRules().mode().id());
        repeatRules.putLong("cooldownSeconds", definition.repeatRules().cooldownSeconds());
        repeatRules.putInt("maxCompletions", definition.repeatRules().maxCompletions());
        tag.put("repeatRules", repeatRules);
        // Written with original casing; read trims and lower-cases each prerequisite.
        tag.put("prerequisites", writeStrings(definition.prerequisites()));
        tag.putString("unlockMode", definition.unlockMode().id());
        // Omitted when null or empty; read substitutes TaskStageRules.EMPTY for the missing key.
        if (definition.stageRules() != null && !definition.stageRules().isEmpty()) {
            tag.put("stageRules", writeStageRules(definition.stageRules()));
        }
        return tag;
    }

    public static TaskDefinition read(CompoundTag tag) {
        // An absent or empty definitionData compound gives null, letting TaskBoardNbt fall back to
        // the repository by id.
        if (tag == null || tag.isEmpty()) {
            return null;
        }
        List<TaskRequirement> requirements = new ArrayList<>();
        // Entries that are empty compounds parse to null and are skipped.
        ListTag requirementTags = tag.getList("requirements", Tag.TAG_COMPOUND);
        for (int i = 0; i < requirementTags.size(); i++) {
            TaskRequirement parsed = readRequirement(requirementTags.getCompound(i));
            if (parsed != null) {
                requirements.add(parsed);
            }
        }
        // The first parsed entry becomes the primary requirement; only when none parsed is the
        // standalone requirement key consulted.
        TaskRequirement requirement = requirements.isEmpty()
                ? readRequirement(tag.getCompound("requirement"))
                : requirements.getFirst();
        TaskCost primaryCost = readCost(tag.getCompound("primaryAcceptCost"));
        TaskReward primaryReward = tag.contains("primaryReward") ? readReward(tag.getCompound("primaryReward")) : null;
        // The tag is rejected without a requirement, a primary cost, and either a primary reward
        // or at least one rewardOptions entry; an option whose rewards are all invalid still
        // counts here, since the raw tags are checked.
        if (requirement == null || primaryCost == null
                || (primaryReward == null && tag.getList("rewardOptions", Tag.TAG_COMPOUND).isEmpty())) {
            return null;
        }
        List<TaskReward> extraRewards = new ArrayList<>();
        ListTag rewards = tag.getList("extraRewards", Tag.TAG_COMPOUND);
        for (int i = 0; i < rewards.size(); i++) {
            TaskReward reward = readReward(rewards.getCompound(i));
            if (reward != null) {
                extraRewards.add(reward);
            }
        }
        // Options are kept even if every reward inside was empty and dropped, leaving an option
        // with an empty reward list.
        List<TaskRewardOption> rewardOptions = new ArrayList<>();
        ListTag optionTags = tag.getList("rewardOptions", Tag.TAG_COMPOUND);
        for (int i = 0; i < optionTags.size(); i++) {
            CompoundTag optionTag = optionTags.getCompound(i);
            List<TaskReward> optionRewards = new ArrayList<>();
            ListTag optionRewardTags = optionTag.getList("rewards", Tag.TAG_COMPOUND);
            for (int rewardIndex = 0; rewardIndex < optionRewardTags.size(); rewardIndex++) {
                TaskReward reward = readReward(optionRewardTags.getCompound(rewardIndex));
                if (reward != null) {
                    optionRewards.add(reward);
                }
            }
            rewardOptions.add(new TaskRewardOption(optionTag.getString("id"), optionTag.getString("display"), optionRewards));
        }
        // A missing objectiveRules compound defaults to ALL; a present one is rebuilt from its
        // mode id and requiredCount, with no clamping.
        CompoundTag objectiveTag = tag.getCompound("objectiveRules");
        TaskObjectiveRules objectiveRules = objectiveTag.isEmpty()
                ? TaskObjectiveRules.ALL
                : new TaskObjectiveRules(
                        TaskObjectiveRules.Mode.fromId(objectiveTag.getString("mode")),
                        objectiveTag.getInt("requiredCount")
                );
        // A missing repeatRules compound defaults to UNLIMITED; otherwise mode, cooldown and
        // maximum completions are read as stored.
        CompoundTag repeatTag = tag.getCompound("repeatRules");
        TaskRepeatRules repeatRules = repeatTag.isEmpty()
                ? TaskRepeatRules.UNLIMITED
                : new TaskRepeatRules(
                        TaskRepeatRules.Mode.fromId(repeatTag.getString("mode")),
                        repeatTag.getLong("cooldownSeconds"),
                        repeatTag.getInt("maxCompletions")
                );
        // Arguments follow the constructor's positional order; weight and rewardChoiceCount are
        // raised to at least 1, and a missing duration reads as 0.0. The requirements passed on
        // skip the first parsed entry, already used as the primary, so three parsed requirements
        // give the primary plus a two-element list and one gives an empty list. Source and unlock
        // mode go through fromId on whatever string is stored.
        return new TaskDefinition(
                tag.getString("id"),
                tag.getInt("tier"),
                TaskSource.fromId(tag.getString("source")),
                tag.getInt("stars"),
                tag.getString("briefDescription"),
                tag.getString("fullDescription"),
                Math.max(1, tag.getInt("weight")),
                tag.getDouble("duration"),
                requirement,
                primaryCost,
                tag.contains("extraAcceptCost") ? readCost(tag.getCompound("extraAcceptCost")) : null,
                primaryReward,
                List.copyOf(extraRewards),
                tag.contains("stageRules") ? readStageRules(tag.getCompound("stageRules")) : TaskStageRules.EMPTY,
                requirements.size() <= 1 ? List.of() : List.copyOf(requirements.subList(1, requirements.size())),
                objectiveRules,
                List.copyOf(rewardOptions),
                Math.max(1, tag.getInt("rewardChoiceCount")),
                repeatRules,
                readStrings(tag.getList("prerequisites", Tag.TAG_STRING)),
                TaskUnlockMode.fromId(tag.getString("unlockMode"))
        );
    }

    /**
     * Each modifier carries its own requiresAll, requiresAny and excludes lists plus multiply and
     * add factors.
     */
    private static CompoundTag writeStageRules(TaskStageRules rules) {
        CompoundTag tag = new CompoundTag();
        tag.put("requiresAll", writeStrings(rules.requiresAll()));
        tag.put("requiresAny", writeStrings(rules.requiresAny()));
        tag.put("excludes", writeStrings(rules.excludes()));
        ListTag modifiers = new ListTag();
        for (TaskStageRules.WeightModifier modifier : rules.weightModifiers()) {
            CompoundTag modifierTag = new CompoundTag();
            modifierTag.put("requiresAll", writeStrings(modifier.requiresAll()));
            modifierTag.put("requiresAny", writeStrings(modifier.requiresAny()));
            modifierTag.put("excludes", writeStrings(modifier.excludes()));
            modifierTag.putDouble("multiply", modifier.multiply());
            modifierTag.putDouble("add", modifier.add());
            modifiers.add(modifierTag);
        }
        tag.put("weightModifiers", modifiers);
        return tag;
    }

    /**
     * An empty compound, or rules that report isEmpty after parsing, yield the shared EMPTY
     * instance.
     */
    private static TaskStageRules readStageRules(CompoundTag tag) {
        if (tag.isEmpty()) {
            return TaskStageRules.EMPTY;
        }
        List<TaskStageRules.WeightModifier> modifiers = new ArrayList<>();
        ListTag modifierTags = tag.getList("weightModifiers", Tag.TAG_COMPOUND);
        for (int i = 0; i < modifierTags.size(); i++) {
            CompoundTag modifier = modifierTags.getCompound(i);
            // Missing multiply and add keys default to 1.0 and 0.0, the identity values for
            // multiplying and adding.
            modifiers.add(new TaskStageRules.WeightModifier(
                    readStrings(modifier.getList("requiresAll", Tag.TAG_STRING)),
                    readStrings(modifier.getList("requiresAny", Tag.TAG_STRING)),
                    readStrings(modifier.getList("excludes", Tag.TAG_STRING)),
                    modifier.contains("multiply") ? modifier.getDouble("multiply") : 1.0D,
                    modifier.contains("add") ? modifier.getDouble("add") : 0.0D
            ));
        }
        TaskStageRules rules = new TaskStageRules(
                readStrings(tag.getList("requiresAll", Tag.TAG_STRING)),
                readStrings(tag.getList("requiresAny", Tag.TAG_STRING)),
                readStrings(tag.getList("excludes", Tag.TAG_STRING)),
                List.copyOf(modifiers)
        );
        return rules.isEmpty() ? TaskStageRules.EMPTY : rules;
    }

    /**
     * A null list gives an empty ListTag; null and blank entries are skipped and casing is kept.
     */
    private static ListTag writeStrings(List<String> values) {
        ListTag tag = new ListTag();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    tag.add(StringTag.valueOf(value));
                }
            }
        }
        return tag;
    }

    /**
     * Normalises each entry with trim and lower-casing under Locale.ROOT, so " Stage_A " reads as
     * "stage_a" whatever the default locale; blanks are dropped, but unlike the TaskBoardNbt
     * version, repeats are kept.
     */
    private static List<String> readStrings(ListTag tag) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < tag.size(); i++) {
            String value = tag.getString(i).trim().toLowerCase(Locale.ROOT);
            if (!value.isBlank()) {
                values.add(value);
            }
        }
        return List.copyOf(values);
    }

    /**
     * A null requirement gives an empty compound, which readRequirement maps to null; item stack
     * data is stored only when non-empty.
     */
    private static CompoundTag writeRequirement(TaskRequirement requirement) {
        CompoundTag tag = new CompoundTag();
        if (requirement != null) {
            tag.putString("type", requirement.type());
            tag.putString("target", requirement.target());
            tag.putInt("count", requirement.count());
            tag.putString("display", requirement.display());
            tag.putString("matchMode", requirement.matchMode().id());
            tag.putString("deliveryMode", requirement.deliveryMode().id());
            if (!requirement.itemStackData().isEmpty()) {
                tag.put("itemStackData", requirement.itemStackData());
            }
        }
        return tag;
    }

    /**
     * Count is raised to at least 1, so a missing count reads as 1; the mode ids go through fromId
     * even when their key is missing and the string is empty.
     */
    private static TaskRequirement readRequirement(CompoundTag tag) {
        if (tag.isEmpty()) {
            return null;
        }
        return new TaskRequirement(
                tag.getString("type"),
                tag.getString("target"),
                Math.max(1, tag.getInt("count")),
                tag.getString("display"),
                TaskRequirement.MatchMode.fromId(tag.getString("matchMode")),
                tag.contains("itemStackData") ? tag.getCompound("itemStackData") : new CompoundTag(),
                TaskRequirement.DeliveryMode.fromId(tag.getString("deliveryMode"))
        );
    }

    /**
     * Mirrors writeRequirement: null becomes an empty compound that readCost maps back to null.
     */
    private static CompoundTag writeCost(TaskCost cost) {
        CompoundTag tag = new CompoundTag();
        if (cost != null) {
            tag.putString("itemId", cost.itemId());
            tag.putInt("count", cost.count());
            tag.putString("display", cost.display());
        }
        return tag;
    }

    private static TaskCost readCost(CompoundTag tag) {
        if (tag.isEmpty()) {
            return null;
        }
        // Count is clamped to at least 1.
        return new TaskCost(tag.getString("itemId"), Math.max(1, tag.getInt("count")), tag.getString("display"));
    }

    /**
     * Extra data is stored only when non-empty; readReward supplies a fresh empty compound
     * otherwise.
     */
    private static CompoundTag writeReward(TaskReward reward) {
        CompoundTag tag = new CompoundTag();
        if (reward != null) {
            tag.putString("itemId", reward.itemId());
            tag.putString("type", reward.type());
            tag.putInt("minCount", reward.minCount());
            tag.putInt("maxCount", reward.maxCount());
            tag.putString("display", reward.display());
            if (!reward.data().isEmpty()) {
                tag.put("data", reward.data());
            }
        }
        return tag;
    }

    private static TaskReward readReward(CompoundTag tag) {
        if (tag.isEmpty()) {
            return null;
        }
        // Clamps min to at least 1 and max to at least min, e.g. stored 0 and 0 give 1 and 1, and
        // stored 5 and 3 give 5 and 5.
        int min = Math.max(1, tag.getInt("minCount"));
        int max = Math.max(min, tag.getInt("maxCount"));
        // The constructor takes type before itemId, the reverse of the key order in writeReward.
        return new TaskReward(
                tag.getString("type"),
                tag.getString("itemId"),
                min,
                max,
                tag.getString("display"),
                tag.contains("data") ? tag.getCompound("data") : new CompoundTag()
        );
    }
}
