/*
 * Wraps a single file name string as a custom network payload under the id
 * tidalcommission:delete_task_line. The codec turns the record into bytes and back, and type()
 * returns TYPE so the networking layer can pick that codec for this record.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeleteTaskLinePayload(String fileName) implements CustomPacketPayload {
    public static final Type<DeleteTaskLinePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "delete_task_line"));

    /**
     * Writes the name as a length-prefixed UTF-8 string, then reads it back directly into the
     * record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteTaskLinePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, DeleteTaskLinePayload::fileName,
                    DeleteTaskLinePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
