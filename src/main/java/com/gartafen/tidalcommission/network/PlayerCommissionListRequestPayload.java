/*
 * Holds a single integer, nonce, as a custom network payload under the id
 * tidalcommission:player_commission_list_request. The record carries no other data, and type()
 * returns TYPE so the networking layer can route it through STREAM_CODEC.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlayerCommissionListRequestPayload(int nonce) implements CustomPacketPayload {
    public static final Type<PlayerCommissionListRequestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "player_commission_list_request"));

    /**
     * The nonce is written as a variable-length integer. A value such as 42 fits in one byte,
     * while a negative value always takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCommissionListRequestPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PlayerCommissionListRequestPayload::nonce,
                    PlayerCommissionListRequestPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
