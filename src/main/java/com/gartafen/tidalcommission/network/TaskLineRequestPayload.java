/*
 * Carries one integer, nonce, as a custom network payload under the id
 * tidalcommission:task_line_request. The record has no other content, and type() returns TYPE so
 * the networking layer can use STREAM_CODEC.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TaskLineRequestPayload(int nonce) implements CustomPacketPayload {
    public static final Type<TaskLineRequestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "task_line_request"));

    /**
     * The nonce is encoded as a variable-length integer, so values up to 127 cost one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TaskLineRequestPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TaskLineRequestPayload::nonce,
                    TaskLineRequestPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
