/*
 * Defines a payload bundling two NBT compounds, board and config, with a message key string and a
 * message argument string, sent under tidalcommission:board_state.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BoardStatePayload(CompoundTag board, CompoundTag config, String messageKey, String messageArg) implements CustomPacketPayload {
    public static final Type<BoardStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "board_state"));

    /**
     * Fields are written and read strictly in this order: board, config, messageKey, messageArg.
     * Reordering the pairs changes the wire format both ends must share, and both strings are
     * limited by STRING_UTF8's maximum length.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BoardStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG,
            BoardStatePayload::board,
            ByteBufCodecs.COMPOUND_TAG,
            BoardStatePayload::config,
            ByteBufCodecs.STRING_UTF8,
            BoardStatePayload::messageKey,
            ByteBufCodecs.STRING_UTF8,
            BoardStatePayload::messageArg,
            BoardStatePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
