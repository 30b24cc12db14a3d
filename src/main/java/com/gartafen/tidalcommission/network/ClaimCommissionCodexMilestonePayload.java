/*
 * Defines a payload carrying one int field, completed, under the id
 * tidalcommission:claim_commission_codex_milestone.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClaimCommissionCodexMilestonePayload(int completed) implements CustomPacketPayload {
    public static final Type<ClaimCommissionCodexMilestonePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "claim_commission_codex_milestone"));

    /**
     * Sends completed as a VarInt, where small non-negative counts are short: 10 takes one byte
     * and 300 takes two, while negatives take five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimCommissionCodexMilestonePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, ClaimCommissionCodexMilestonePayload::completed, ClaimCommissionCodexMilestonePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
