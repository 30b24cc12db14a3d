/*
 * Carries one file name string as a custom network payload under the id
 * tidalcommission:edit_config_task. STREAM_CODEC serialises the record, and type() returns TYPE so
 * the networking layer can match the payload to that codec.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EditConfigTaskPayload(String fileName) implements CustomPacketPayload {
    public static final Type<EditConfigTaskPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "edit_config_task"));

    /**
     * The only field goes over the wire as a length-prefixed UTF-8 string and comes back through
     * the canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EditConfigTaskPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, EditConfigTaskPayload::fileName,
                    EditConfigTaskPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
