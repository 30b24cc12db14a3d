/*
 * Packs a slot index, a tier and a source id string into one custom network payload under the id
 * tidalcommission:open_slot. STREAM_CODEC writes the three fields in declaration order, and type()
 * returns TYPE so the networking layer can pick that codec.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenSlotPayload(int slotIndex, int tier, String sourceId) implements CustomPacketPayload {
    public static final Type<OpenSlotPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "open_slot"));

    /**
     * Fields are read in the same order they are listed here, so reordering these pairs changes
     * the byte layout on both ends. The two integers use variable-length encoding, which means a
     * slot index of 5 costs one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSlotPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenSlotPayload::slotIndex,
                    ByteBufCodecs.VAR_INT, OpenSlotPayload::tier,
                    ByteBufCodecs.STRING_UTF8, OpenSlotPayload::sourceId,
                    OpenSlotPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
