/*
 * Defines a payload whose only content is a free-form NBT compound, data, sent under
 * tidalcommission:claim_reward_choice.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClaimRewardChoicePayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<ClaimRewardChoicePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "claim_reward_choice"));

    /**
     * The compound is written with the COMPOUND_TAG codec, so its layout is not fixed here. Sender
     * and receiver must agree on the keys inside it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimRewardChoicePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG,
                    ClaimRewardChoicePayload::data,
                    ClaimRewardChoicePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
