/*
 * Holds one NBT compound as a custom network payload under the id tidalcommission:task_line_state.
 * The meaning of the tag's keys lives with the code that fills and reads it. type() returns TYPE
 * so the networking layer can pair the record with STREAM_CODEC.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TaskLineStatePayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<TaskLineStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "task_line_state"));

    /**
     * Serialises the whole compound as NBT and rebuilds it as a new CompoundTag through the record
     * constructor on receipt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TaskLineStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG, TaskLineStatePayload::data,
                    TaskLineStatePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
