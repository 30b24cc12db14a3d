/*
 * Turns commission task data into text components for the client screens: item, source,
 * requirement, reward, cost and tier labels, plus countdown strings. `requirementDisplay` does
 * most of the work, and `objectiveSummary` and `objectiveLines` build on it. They pass each
 * objective's progress from the slot runtime, so kill, visit and action objectives show clamped
 * counts. Item and entity names are looked up in the built-in registries, and the raw id text is
 * used when an id does not parse or is not registered. Inventory checks go to
 * `TaskInventoryHelper`, and `giveReward` puts a randomly sized item stack into the player's
 * inventory.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.api.reward.CommissionRewardTypes;
import com.gartafen.tidalcommission.client.ClientSyncedConfig;
import com.gartafen.tidalcommission.task.TaskInventoryHelper;
import com.gartafen.tidalcommission.task.TaskItemData;
import com.gartafen.tidalcommission.task.model.TaskCost;
import com.gartafen.tidalcommission.task.model.TaskDefinition;
import com.gartafen.tidalcommission.task.model.TaskRequirement;
import com.gartafen.tidalcommission.task.model.TaskReward;
import com.gartafen.tidalcommission.task.model.TaskSource;
import com.gartafen.tidalcommission.task.runtime.TaskSlotRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class TaskUiHelper {
    private TaskUiHelper() {
    }

    /**
     * Resolves an id such as "minecraft:diamond" to the item's hover name. An id that does not
     * parse, or that names no registered item, comes back as the literal id string.
     */
    static Component itemDisplayComponent(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return Component.literal(itemId);
        }

        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        return item.map(value -> new ItemStack(value).getHoverName()).orElseGet(() -> Component.literal(itemId));
    }

    /**
     * A null source gives an empty component, so callers can append the result without their own
     * null check. Otherwise the name comes from the source definitions synced to the client.
     */
    static Component sourceDisplay(TaskSource source) {
        if (source == null) {
            return Component.empty();
        }
        return ClientSyncedConfig.sources().definition(source).displayComponent();
    }

    /**
     * Passes -1 to mean no known progress, which the counting branches show as 0.
     */
    static Component requirementDisplay(TaskRequirement requirement) {
        return requirementDisplay(requirement, -1);
    }

    /**
     * A non-blank explicit display string wins over every type-specific format. Otherwise the type
     * is matched case-insensitively as item, kill_entity, visit_biome or another action type, and
     * anything else falls back to "target xN".
     */
    static Component requirementDisplay(TaskRequirement requirement, int objectiveProgress) {
        if (requirement == null) {
            return Component.empty();
        }

        if (requirement.display() != null && !requirement.display().isBlank()) {
            return Component.literal(requirement.display());
        }

        if ("item".equalsIgnoreCase(requirement.type())) {
            // Loading the stored stack template needs the client level's registry access, so with
            // no level loaded the name falls back to the plain item id lookup.
            if (!requirement.itemStackData().isEmpty() && Minecraft.getInstance().level != null) {
                ItemStack template = TaskItemData.loadTemplate(requirement.itemStackData(), Minecraft.getInstance().level.registryAccess());
                if (!template.isEmpty()) {
                    return Component.literal(template.getHoverName().getString() + " x" + requirement.count());
                }
            }
            return Component.literal(itemDisplayComponent(requirement.target()).getString() + " x" + requirement.count());
        }

        if ("kill_entity".equalsIgnoreCase(requirement.type())) {
            ResourceLocation id = ResourceLocation.tryParse(requirement.target());
            Component target = id == null
                ? Component.literal(requirement.target())
                : BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                    .map(EntityType::getDescription)
                    .orElseGet(() -> Component.literal(requirement.target()));
            // Clamps progress to the range 0 to count. For example, progress 7 with count 5 shows
            // 5, and -1 shows 0.
            int progress = objectiveProgress < 0 ? 0 : Math.min(objectiveProgress, requirement.count());
            return Component.translatable("screen.tidalcommission.objective.kill", target, progress, requirement.count());
        }

        if ("visit_biome".equalsIgnoreCase(requirement.type())) {
            int progress = objectiveProgress < 0 ? 0 : Math.min(objectiveProgress, requirement.count());
            return Component.translatable("screen.tidalcommission.objective.visit", requirement.target(), progress, requirement.count());
        }

        // Other action types use the generic objective key with the raw target string, which is
        // not looked up in any registry.
        if (requirement.isActionRequirement()) {
            int progress = objectiveProgress < 0 ? 0 : Math.min(objectiveProgress, requirement.count());
            return Component.translatable("screen.tidalcommission.objective.generic", requirement.target(), progress, requirement.count());
        }

        return Component.literal(requirement.target() + " x" + requirement.count());
    }

    /**
     * Non-item rewards use the reward type's own display unchanged. Item rewards append the
     * amount: min 3 and max 3 give "Name x3", while min 2 and max 5 give "Name x2~5".
     */
    static Component rewardDisplay(TaskReward reward) {
        if (reward == null) {
            return Component.empty();
        }
        Component base = CommissionRewardTypes.display(reward);
        if (!"item".equals(reward.type())) {
            return base;
        }
        String itemName = base.getString();
        if (reward.minCount() == reward.maxCount()) {
            return Component.literal(itemName + " x" + reward.minCount());
        }
        return Component.literal(itemName + " x" + reward.minCount() + "~" + reward.maxCount());
    }

    /**
     * With exactly one requirement, this shows that requirement's full line using the progress of
     * objective 0. With several, it shows a summary by rule mode, and only AT_LEAST includes the
     * required count that `requiredFor(total)` returns.
     */
    static Component objectiveSummary(TaskDefinition definition, TaskSlotRuntime runtime) {
        if (definition == null || definition.requirements().isEmpty()) {
            return Component.empty();
        }
        if (definition.requirements().size() == 1) {
            return requirementDisplay(definition.requirement(), runtime == null ? -1 : runtime.objectiveProgress(0));
        }
        int total = definition.requirements().size();
        int required = definition.objectiveRules().requiredFor(total);
        return switch (definition.objectiveRules().mode()) {
            case ALL -> Component.translatable("screen.tidalcommission.objective_summary.all", total);
            case ANY -> Component.translatable("screen.tidalcommission.objective_summary.any", total);
            case AT_LEAST -> Component.translatable("screen.tidalcommission.objective_summary.at_least", required, total);
        };
    }

    /**
     * Builds one line per requirement in list order, and objective progress index i matches
     * requirement index i. A null player marks every line incomplete, and a null runtime counts
     * all progress as 0.
     */
    static List<Component> objectiveLines(TaskDefinition definition, TaskSlotRuntime runtime, Player player) {
        List<Component> lines = new ArrayList<>();
        if (definition == null) {
            return lines;
        }
        List<TaskRequirement> requirements = definition.requirements();
        for (int i = 0; i < requirements.size(); i++) {
            TaskRequirement requirement = requirements.get(i);
            int progress = runtime == null ? 0 : runtime.objectiveProgress(i);
            // Deposited items are tracked through progress; carried items are checked in the inventory.
            boolean complete = player != null && (requirement.isInventoryRequirement()
                ? requirement.deliveryMode() == TaskRequirement.DeliveryMode.DEPOSIT
                    ? progress >= requirement.count()
                    : hasRequirement(player, requirement)
                : progress >= requirement.count());
            Component requirementText = requirementDisplay(requirement, progress);
            lines.add(Component.translatable(complete ? "screen.tidalcommission.objective_line.complete" : "screen.tidalcommission.objective_line.incomplete", requirementText));
        }
        return lines;
    }

    /**
     * A count of zero or below shows the "none" text whatever the item id is.
     */
    static Component costDisplay(TaskCost cost) {
        if (cost == null) {
            return Component.empty();
        }
        if (cost.count() <= 0) {
            return Component.translatable("screen.tidalcommission.none");
        }

        Component item = itemDisplayComponent(cost.itemId());
        return Component.literal(item.getString() + " x" + cost.count());
    }

    /**
     * Joins the task's own cost and the source's cost with " + ", skipping any that is null or
     * non-positive. For example, two positive costs give "A x3 + B x1", one gives just that cost,
     * and none gives the "none" text.
     */
    static Component acceptCostDisplay(TaskCost cost, TaskCost sourceCost) {
        StringBuilder text = new StringBuilder();
        if (cost != null && cost.count() > 0) {
            text.append(costDisplay(cost).getString());
        }
        if (sourceCost != null && sourceCost.count() > 0) {
            if (!text.isEmpty()) {
                text.append(" + ");
            }
            text.append(costDisplay(sourceCost).getString());
        }

        if (text.isEmpty()) {
            return Component.translatable("screen.tidalcommission.none");
        }
        return Component.literal(text.toString());
    }

    /**
     * Negative input is treated as 0. For example, 1201 ticks become (1201+19)/20 = 61 seconds and
     * print "1m 1s". Minutes are not folded into hours.
     */
    static String formatRemainingTicks(long remainingTicks) {
        long safeTicks = Math.max(0L, remainingTicks);
        // Round up to whole seconds (20 ticks per second).
        long totalSeconds = Math.max(0L, (safeTicks + 19L) / 20L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return minutes + "m " + seconds + "s";
    }

    /**
     * Works the same way as the tick version but in milliseconds. For example, 59001 ms become
     * (59001+999)/1000 = 60 seconds and print "1m 0s".
     */
    static String formatRemainingMillis(long remainingMillis) {
        long safeMillis = Math.max(0L, remainingMillis);
        // Round up to whole seconds.
        long totalSeconds = Math.max(0L, (safeMillis + 999L) / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return minutes + "m " + seconds + "s";
    }

    /**
     * Tiers 1 to 3 get translated names. Any other value prints as a number with a floor of 1, so
     * 0 or -4 show "1" and 7 shows "7".
     */
    static Component tierDisplay(int tier) {
        return switch (tier) {
            case 1 -> Component.translatable("screen.tidalcommission.tier_1");
            case 2 -> Component.translatable("screen.tidalcommission.tier_2");
            case 3 -> Component.translatable("screen.tidalcommission.tier_3");
            default -> Component.literal(String.valueOf(Math.max(1, tier)));
        };
    }

    static boolean hasRequirement(Player player, TaskRequirement requirement) {
        return TaskInventoryHelper.hasRequirement(player, requirement);
    }

    static void consumeRequirement(Player player, TaskRequirement requirement) {
        TaskInventoryHelper.consumeRequirement(player, requirement);
    }

    /**
     * Does nothing for a null player or reward, or for an item id that does not parse or is not
     * registered. It reads `itemId` regardless of the reward type.
     */
    static void giveReward(Player player, TaskReward reward) {
        if (player == null || reward == null) {
            return;
        }

        ResourceLocation id = ResourceLocation.tryParse(reward.itemId());
        if (id == null) {
            return;
        }

        Optional<Item> itemResult = BuiltInRegistries.ITEM.getOptional(id);
        if (itemResult.isEmpty()) {
            return;
        }

        // The count is rolled uniformly within min and max inclusive. For example, min 2 and max 5
        // call nextInt(4), which gives 0 to 3 and so a count of 2 to 5. When max is not above min,
        // min is used.
        int count = reward.minCount();
        if (reward.maxCount() > reward.minCount()) {
            count = reward.minCount() + player.getRandom().nextInt(reward.maxCount() - reward.minCount() + 1);
        }

        ItemStack rewardStack = new ItemStack(itemResult.get(), count);
        // A false result means the stack did not fully fit, and what is left in `rewardStack` is
        // dropped at the player.
        if (!player.getInventory().add(rewardStack)) {
            player.drop(rewardStack, false);
        }
        // The inventory is flagged as changed on both paths, whether the stack was added or
        // dropped.
        player.getInventory().setChanged();
    }
}
