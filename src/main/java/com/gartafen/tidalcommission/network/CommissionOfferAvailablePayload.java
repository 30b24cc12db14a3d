/*
 * Defines a payload under tidalcommission:commission_offer_available holding one string. Its wire
 * form matches the completed-commission payload, so only the TYPE id separates the two.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Carries the brief description of a newly available commission offer. */
public record CommissionOfferAvailablePayload(String briefDescription) implements CustomPacketPayload {
    public static final Type<CommissionOfferAvailablePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "commission_offer_available"));

    /**
     * The description is sent as length-prefixed UTF-8 and is limited to STRING_UTF8's maximum
     * length.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CommissionOfferAvailablePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    CommissionOfferAvailablePayload::briefDescription,
                    CommissionOfferAvailablePayload::new
            );

    /**
     * Hands back the static TYPE rather than a new one per instance.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
