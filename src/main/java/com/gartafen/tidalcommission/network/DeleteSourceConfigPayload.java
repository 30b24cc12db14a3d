/*
 * Defines a payload carrying one source id string under the type
 * tidalcommission:delete_source_config.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeleteSourceConfigPayload(String sourceId) implements CustomPacketPayload {
    public static final Type<DeleteSourceConfigPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "delete_source_config"));

    /**
     * Encodes sourceId as length-prefixed UTF-8 bounded by STRING_UTF8's maximum length, and the
     * decoded string reaches the record exactly as sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteSourceConfigPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, DeleteSourceConfigPayload::sourceId,
                    DeleteSourceConfigPayload::new);

    /**
     * Returns the shared TYPE constant.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
