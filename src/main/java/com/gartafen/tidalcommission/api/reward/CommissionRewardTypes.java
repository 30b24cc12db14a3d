/*
 * Keeps a process-wide table of reward types keyed by normalized serialized ID, filled in the
 * static block with the item, experience and command types. Task rewards carry a type string.
 * grant and display normalize that string, look the type up through find, and hand the call to
 * that type. A reward whose type is unregistered is therefore not granted and shows its own text
 * instead. Writes and reads of the table go through synchronized methods that share the class
 * lock, and values returns a copy in insertion order, with the built-ins first.
 */
package com.gartafen.tidalcommission.api.reward;

import com.gartafen.tidalcommission.task.TaskInventoryHelper;
import com.gartafen.tidalcommission.task.model.TaskReward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Registry for built-in and registered reward types. */
public final class CommissionRewardTypes {
    public static final String ITEM = "item";
    public static final String EXPERIENCE = "experience";
    public static final String COMMAND = "command";

    /**
     * Insertion-ordered, so values lists the built-ins in the order registered below and then
     * added types in call order; keys are always output of normalize.
     */
    private static final Map<String, CommissionRewardType> BY_ID = new LinkedHashMap<>();

    static {
        registerBuiltin(new CommissionRewardType() {
            @Override public String serializedId() { return ITEM; }
            @Override public String translationKey() { return "reward_type.tidalcommission.item"; }
            @Override public TargetKind targetKind() { return TargetKind.ITEM; }
            @Override public Optional<String> validate(TaskReward reward) {
                // tryParse yields null for a malformed ID, so a bad string fails validation
                // instead of throwing.
                var id = ResourceLocation.tryParse(reward.itemId());
                return id != null && BuiltInRegistries.ITEM.containsKey(id)
                    ? Optional.empty()
                    : Optional.of("missing reward item " + reward.itemId());
            }
            @Override public void grant(ServerPlayer player, TaskReward reward) {
                TaskInventoryHelper.giveItemReward(player, reward);
            }
            @Override public Component display(TaskReward reward) {
                // An explicit display string wins; otherwise the registered item's hover name is
                // used, and an unknown ID falls back to the raw ID text.
                if (!reward.display().isBlank()) return Component.literal(reward.display());
                var id = ResourceLocation.tryParse(reward.itemId());
                if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                    return new ItemStack(BuiltInRegistries.ITEM.get(id)).getHoverName();
                }
                return Component.literal(reward.itemId());
            }
        });
        registerBuiltin(new CommissionRewardType() {
            @Override public String serializedId() { return EXPERIENCE; }
            @Override public String translationKey() { return "reward_type.tidalcommission.experience"; }
            @Override public TargetKind targetKind() { return TargetKind.NONE; }
            @Override public Optional<String> validate(TaskReward reward) { return Optional.empty(); }
            @Override public void grant(ServerPlayer player, TaskReward reward) {
                // The amount is drawn on each grant, so repeated grants can give different point
                // counts within the reward's range.
                player.giveExperiencePoints(randomAmount(player, reward));
            }
            @Override public Component display(TaskReward reward) {
                return Component.translatable("reward.tidalcommission.experience", amountText(reward));
            }
        });
        registerBuiltin(new CommissionRewardType() {
            @Override public String serializedId() { return COMMAND; }
            @Override public String translationKey() { return "reward_type.tidalcommission.command"; }
            @Override public TargetKind targetKind() { return TargetKind.TEXT; }
            @Override public Optional<String> validate(TaskReward reward) {
                return reward.itemId().isBlank() ? Optional.of("empty reward command") : Optional.empty();
            }
            @Override public void grant(ServerPlayer player, TaskReward reward) {
                // Every {player} occurrence becomes the receiving player's profile name, and one
                // leading slash is dropped. The command then runs from the player's own source
                // stack at permission level 2 with output suppressed.
                String command = reward.itemId().replace("{player}", player.getGameProfile().getName());
                if (command.startsWith("/")) command = command.substring(1);
                player.server.getCommands().performPrefixedCommand(
                    player.createCommandSourceStack().withPermission(2).withSuppressedOutput(),
                    command);
            }
            @Override public Component display(TaskReward reward) {
                return reward.display().isBlank()
                    ? Component.translatable("reward.tidalcommission.command")
                    : Component.literal(reward.display());
            }
        });
    }

    private CommissionRewardTypes() {}

    /**
     * Rejects null, a blank normalized ID, and an ID already present, built-ins included, so
     * registering "Item" throws because it normalizes to item.
     */
    public static synchronized CommissionRewardType register(CommissionRewardType type) {
        if (type == null) throw new IllegalArgumentException("reward type");
        var id = normalize(type.serializedId());
        if (id.isBlank()) throw new IllegalArgumentException("empty reward type id");
        if (BY_ID.containsKey(id)) throw new IllegalArgumentException("duplicate reward type " + id);
        BY_ID.put(id, type);
        return type;
    }

    public static synchronized Optional<CommissionRewardType> find(String id) {
        return Optional.ofNullable(BY_ID.get(normalize(id)));
    }

    public static synchronized List<CommissionRewardType> values() {
        return Collections.unmodifiableList(new ArrayList<>(BY_ID.values()));
    }

    /**
     * A null player or reward, or a type with no registration, does nothing and raises no error.
     */
    public static void grant(ServerPlayer player, TaskReward reward) {
        if (player == null || reward == null) return;
        find(reward.type()).ifPresent(type -> type.grant(player, reward));
    }

    public static Component display(TaskReward reward) {
        if (reward == null) return Component.empty();
        // Unknown types show the reward's display text, or the raw type string when that text is
        // blank.
        return find(reward.type())
            .map(type -> type.display(reward))
            .orElseGet(() -> Component.literal(reward.display().isBlank() ? reward.type() : reward.display()));
    }

    /**
     * The range is inclusive: min 2 and max 5 call nextInt(4), which gives 0 to 3 and so a result
     * of 2 to 5. A max at or below min returns min and never reaches nextInt.
     */
    public static int randomAmount(ServerPlayer player, TaskReward reward) {
        int min = reward.minCount();
        return reward.maxCount() <= min
            ? min
            : min + player.getRandom().nextInt(reward.maxCount() - min + 1);
    }

    /**
     * Equal bounds give one number, such as 3; otherwise a dash range such as 2-5.
     */
    public static String amountText(TaskReward reward) {
        return reward.minCount() == reward.maxCount()
            ? String.valueOf(reward.minCount())
            : reward.minCount() + "-" + reward.maxCount();
    }

    /**
     * Null becomes empty and " Item " becomes item. Registration and lookup both pass through
     * here, so IDs match regardless of case and surrounding spaces.
     */
    public static String normalize(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Called only from the static block, and it skips register's checks.
     */
    private static void registerBuiltin(CommissionRewardType type) {
        BY_ID.put(normalize(type.serializedId()), type);
    }
}
