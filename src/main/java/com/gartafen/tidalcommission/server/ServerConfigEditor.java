/*
 * Serves the mod's settings screen by building a snapshot tag of the current commission rules, the
 * player-commission rules and this player's portable-access flag, then sending it back in a state
 * payload. A save passes a game-master permission check, then writes the commission settings, then
 * the player-commission settings, both taken from the same payload data. The first failure stops
 * the chain and is shown to the player. Every path past the player check ends with a fresh
 * snapshot, so the client screen shows what the server now holds. Both handlers defer their work
 * through enqueueWork, so config reads and writes run on the server's main thread and not on the
 * network thread.
 */
package com.gartafen.tidalcommission.server;

import com.gartafen.tidalcommission.config.CommissionConfig;
import com.gartafen.tidalcommission.config.OfferRotationRules;
import com.gartafen.tidalcommission.config.PlayerCommissionConfig;
import com.gartafen.tidalcommission.network.ConfigSettingsRequestPayload;
import com.gartafen.tidalcommission.network.ConfigSettingsStatePayload;
import com.gartafen.tidalcommission.network.SaveConfigSettingsPayload;

import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerConfigEditor {
    /**
     * Key into the player's persistent NBT, and only read in this class; CompoundTag.getBoolean
     * returns false for a missing key, so a player who never had the flag written is reported as
     * locked.
     */
    private static final String ACCESS_UNLOCKED_KEY = "tidalcommission.portable_access_unlocked";

    private ServerConfigEditor() {
    }

    /**
     * The request path has no permission check, so any player can view the settings. The
     * "editable" flag inside the snapshot tells the client whether this player may save.
     */
    public static void handleRequest(ConfigSettingsRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                sendState(player, "");
            }
        });
    }

    public static void handleSave(SaveConfigSettingsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // A denied save still receives a snapshot carrying the denied key, so the client can
            // redisplay the unchanged values.
            if (!player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
                player.displayClientMessage(Component.translatable("command.tidalcommission.config_denied"), true);
                sendState(player, "command.tidalcommission.config_denied");
                return;
            }

            // Commission settings are written first. If they fail, the player-commission settings
            // from the same data are never attempted. The failure text goes to the action bar with
            // its detail argument, and the snapshot is sent with no message key because the
            // message was already shown.
            CommissionConfig.ConfigSaveResult commissionResult = CommissionConfig.saveSettings(payload.data());
            if (!commissionResult.success()) {
                player.displayClientMessage(Component.translatable(commissionResult.messageKey(), commissionResult.detail()), true);
                sendState(player, "");
                return;
            }
            // Reached only after the commission settings saved, and a failure here is reported in
            // the same way.
            PlayerCommissionConfig.SaveResult playerResult = PlayerCommissionConfig.saveSettings(payload.data());
            if (!playerResult.success()) {
                player.displayClientMessage(Component.translatable(playerResult.messageKey(), playerResult.detail()), true);
                sendState(player, "");
                return;
            }
            // Built after both saves, so the snapshot reads CommissionConfig.get() and
            // PlayerCommissionConfig.get() as they stand after the write.
            sendState(player, "command.tidalcommission.config_saved");
        });
    }

    /**
     * A null key is turned into "" so the payload never carries null.
     */
    private static void sendState(ServerPlayer player, String messageKey) {
        PacketDistributor.sendToPlayer(
                player,
                new ConfigSettingsStatePayload(
                        settingsTag(player),
                        messageKey == null ? "" : messageKey
                )
        );
    }

    /**
     * The flat per-tier keys (taskDuration1..3, openCostItem1..3 and so on) repeat values that are
     * also held in the nested openCosts and timing compounds, but their fallbacks differ. If
     * taskDurationDays has no entry for tier 3, then taskDuration3 is 0.8 while
     * timing.taskDurationDays."3" is 0.0, which comes from doubleMapTag.
     */
    private static CompoundTag settingsTag(ServerPlayer player) {
        CompoundTag root = new CompoundTag();
        // Uses the same permission level that handleSave checks, so the client's edit state
        // matches what the server will accept.
        root.putBoolean("editable", player.hasPermissions(Commands.LEVEL_GAMEMASTERS));
        CommissionConfig.CommissionRules rules = CommissionConfig.get();
        OfferRotationRules rotation = rules.offerRotation();
        root.putBoolean("rotationEnabled", rotation.enabled());
        root.putDouble("autoRevealIntervalDays", rotation.autoRevealIntervalDays());
        root.putInt("autoRevealCount", rotation.autoRevealCount());
        root.putDouble("acceptDeadlineDays", rotation.acceptDeadlineDays());
        root.putDouble("expiredOfferCooldownDays", rotation.expiredOfferCooldownDays());
        // Tiers are fixed at 1 to 3; a timing or cost entry for any other tier number is not sent.
        for (int tier = 1; tier <= 3; tier++) {
            root.putDouble("taskDuration" + tier, rules.timing().taskDurationDays().getOrDefault(tier, 0.8D));
            root.putDouble("abandonPenalty" + tier, rules.timing().abandonPenaltyDays().getOrDefault(tier, 0.5D));
            root.putDouble("expiredPenalty" + tier, rules.timing().expiredPenaltyDays().getOrDefault(tier, 0.4D));
            root.putDouble("completionCooldown" + tier, rules.timing().completionCooldownDays().getOrDefault(tier, 0.2D));
            CommissionConfig.OpenCostEntry cost = rules.openCosts().costForTier(tier);
            root.putString("openCostItem" + tier, cost.itemId());
            root.putInt("openCostCount" + tier, cost.count());
        }
        root.putString("accessMode", rules.access().mode().id());
        root.putBoolean("inventoryButton", rules.access().inventoryButton());
        root.putBoolean("hotkeyEnabled", rules.access().hotkey());
        root.putBoolean("playerCommandEnabled", rules.access().playerCommand());
        root.putInt("dispatchCooldownSeconds", rules.items().dispatchToken().useCooldownSeconds());
        root.putBoolean("giveBoardOnFirstJoin", rules.items().starterItems().giveCommissionBoardOnFirstJoin());
        PlayerCommissionConfig.Rules playerRules = PlayerCommissionConfig.get();
        root.putBoolean("playerCommissionsEnabled", playerRules.enabled());
        root.putInt("playerMaxOpen", playerRules.maxOpenPerPlayer());
        root.putDouble("playerExpireDays", playerRules.expireDays());
        root.putInt("playerRewardSlots", playerRules.rewardSlots());
        root.putInt("playerMaxRequirementCount", playerRules.maxRequirementCount());
        root.putInt("playerDefaultMaxAccepts", playerRules.defaultMaxAccepts());
        root.putInt("playerMaxAcceptsLimit", playerRules.maxAcceptsLimit());
        root.putInt("playerPickWeight", playerRules.playerCommissionPickWeight());
        root.putBoolean("playerBroadcastCompletion", playerRules.broadcastCompletion());
        // The only value read from the player rather than from global config, which is why the
        // snapshot is built per player.
        root.putBoolean("portableAccessUnlocked", player.getPersistentData().getBoolean(ACCESS_UNLOCKED_KEY));

        CompoundTag costs = new CompoundTag();
        for (int tier = 1; tier <= 3; tier++) {
            CommissionConfig.OpenCostEntry cost = rules.openCosts().costForTier(tier);
            CompoundTag tierTag = new CompoundTag();
            tierTag.putString("item", cost.itemId());
            tierTag.putInt("count", cost.count());
            costs.put(String.valueOf(tier), tierTag);
        }
        root.put("openCosts", costs);

        CompoundTag timing = new CompoundTag();
        timing.put("taskDurationDays", doubleMapTag(rules.timing().taskDurationDays()));
        timing.put("abandonPenaltyDays", doubleMapTag(rules.timing().abandonPenaltyDays()));
        timing.put("expiredPenaltyDays", doubleMapTag(rules.timing().expiredPenaltyDays()));
        timing.put("completionCooldownDays", doubleMapTag(rules.timing().completionCooldownDays()));
        root.put("timing", timing);

        // Written in config order, and each entry carries its own slot number, so the list
        // position does not imply the slot.
        ListTag directedSlots = new ListTag();
        for (CommissionConfig.DirectedSlot slot : rules.directedSlots()) {
            CompoundTag directedTag = new CompoundTag();
            directedTag.putBoolean("enabled", slot.enabled());
            directedTag.putInt("slot", slot.slot());
            directedTag.putDouble("costMultiplier", slot.costMultiplier());
            directedSlots.add(directedTag);
        }
        root.put("directedSlots", directedSlots);

        // One compound per configured source, enabled or not, so the client sees disabled sources
        // too.
        ListTag sources = new ListTag();
        for (CommissionConfig.SourceDefinition source : rules.sources().sources()) {
            CompoundTag sourceTag = new CompoundTag();
            sourceTag.putString("id", source.id());
            sourceTag.putString("displayName", source.displayName());
            sourceTag.putString("translationKey", source.translationKey());
            sourceTag.putInt("weight", source.weight());
            sourceTag.putBoolean("enabled", source.enabled());
            sourceTag.putInt("color", source.color());
            sourceTag.putString("icon", source.icon());
            sources.add(sourceTag);
        }
        root.put("sources", sources);

        return root;
    }

    /**
     * Always writes exactly the string keys "1", "2" and "3", using 0.0 for a missing tier and
     * dropping any other tier. For example, {1: 1.5, 4: 2.0} becomes {"1": 1.5, "2": 0.0, "3":
     * 0.0}.
     */
    private static CompoundTag doubleMapTag(Map<Integer, Double> values) {
        CompoundTag tag = new CompoundTag();
        for (int tier = 1; tier <= 3; tier++) {
            tag.putDouble(String.valueOf(tier), values.getOrDefault(tier, 0.0D));
        }
        return tag;
    }
}
