/*
 * Defines a payload with a single int named nonce, registered as tidalcommission:board_request.
 * Nothing else is carried, so any receiver sees only that value.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BoardRequestPayload(int nonce) implements CustomPacketPayload {
    public static final Type<BoardRequestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "board_request"));

    /**
     * The nonce is encoded as a VarInt, and the composite writes and reads fields in the listed
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BoardRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            BoardRequestPayload::nonce,
            BoardRequestPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
