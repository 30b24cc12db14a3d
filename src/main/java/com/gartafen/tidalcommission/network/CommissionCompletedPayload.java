/*
 * Defines a one-field payload under tidalcommission:commission_completed whose only content is a
 * text string, with no id or other data alongside it.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Carries the brief description of a completed commission. */
public record CommissionCompletedPayload(String briefDescription) implements CustomPacketPayload {
    public static final Type<CommissionCompletedPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "commission_completed"));

    /**
     * Encodes the description as a length-prefixed UTF-8 string, so text past STRING_UTF8's
     * maximum length fails to encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CommissionCompletedPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    CommissionCompletedPayload::briefDescription,
                    CommissionCompletedPayload::new
            );

    /**
     * Returns the shared TYPE constant used to route incoming bytes to STREAM_CODEC.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
