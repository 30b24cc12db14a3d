/*
 * Wraps one NBT compound as a custom network payload under the id tidalcommission:save_task_line.
 * The record imposes no schema on the tag, and type() returns TYPE so the networking layer can
 * match it to STREAM_CODEC.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SaveTaskLinePayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<SaveTaskLinePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "save_task_line"));

    /**
     * The tag is encoded in full as NBT and decoded straight into the record, so nested lists and
     * compounds survive the round trip unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveTaskLinePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG, SaveTaskLinePayload::data,
                    SaveTaskLinePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
