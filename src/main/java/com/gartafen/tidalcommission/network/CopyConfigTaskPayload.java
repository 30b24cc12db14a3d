/*
 * Defines a payload holding one file name string under the id tidalcommission:copy_config_task.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CopyConfigTaskPayload(String fileName) implements CustomPacketPayload {
    public static final Type<CopyConfigTaskPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "copy_config_task"));

    /**
     * The name is encoded as length-prefixed UTF-8, must fit STRING_UTF8's maximum length, and is
     * decoded exactly as sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CopyConfigTaskPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, CopyConfigTaskPayload::fileName, CopyConfigTaskPayload::new);

    /**
     * Returns the shared TYPE used for routing.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
