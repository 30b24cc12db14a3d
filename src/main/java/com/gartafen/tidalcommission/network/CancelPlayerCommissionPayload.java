/*
 * Defines a payload carrying a single id string under the type
 * tidalcommission:cancel_player_commission.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CancelPlayerCommissionPayload(String id) implements CustomPacketPayload {
    public static final Type<CancelPlayerCommissionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "cancel_player_commission"));

    /**
     * Encodes the id as a length-prefixed UTF-8 string, so an id longer than the codec's string
     * limit cannot be sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelPlayerCommissionPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, CancelPlayerCommissionPayload::id,
                    CancelPlayerCommissionPayload::new);

    /**
     * type() hands back the one shared TYPE, so the payload routes to this codec.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
