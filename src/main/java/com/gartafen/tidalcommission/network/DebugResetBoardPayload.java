/*
 * Defines a payload carrying one int, nonce, under tidalcommission:debug_reset_board. That value
 * is its whole content.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DebugResetBoardPayload(int nonce) implements CustomPacketPayload {
    public static final Type<DebugResetBoardPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "debug_reset_board"));

    /**
     * Sends nonce as a VarInt, and the composite reads it back and passes it straight to the
     * record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DebugResetBoardPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            DebugResetBoardPayload::nonce,
            DebugResetBoardPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
