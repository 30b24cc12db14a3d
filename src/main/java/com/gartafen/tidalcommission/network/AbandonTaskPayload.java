/*
 * Defines a network payload holding one slot index, registered under tidalcommission:abandon_task
 * and serialized by STREAM_CODEC.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AbandonTaskPayload(int slotIndex) implements CustomPacketPayload {
    public static final Type<AbandonTaskPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "abandon_task"));

    /**
     * Writes and reads the index as a VarInt, which takes one byte for 0 to 127 but five bytes for
     * any negative value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbandonTaskPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            AbandonTaskPayload::slotIndex,
            AbandonTaskPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
