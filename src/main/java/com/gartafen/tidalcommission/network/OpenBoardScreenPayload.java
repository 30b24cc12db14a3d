/*
 * Sends one integer, nonce, as a custom network payload under the id
 * tidalcommission:open_board_screen. The record's only state is that integer, and type() returns
 * TYPE so the networking layer can apply STREAM_CODEC.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenBoardScreenPayload(int nonce) implements CustomPacketPayload {
    public static final Type<OpenBoardScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "open_board_screen"));

    /**
     * VAR_INT uses fewer bytes for small values: 0 to 127 take one byte, 300 takes two, and any
     * negative nonce takes the full five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenBoardScreenPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenBoardScreenPayload::nonce,
                    OpenBoardScreenPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
