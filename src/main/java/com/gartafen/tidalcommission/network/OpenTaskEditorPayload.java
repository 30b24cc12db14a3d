/*
 * Carries an arbitrary NBT compound as a custom network payload under the id
 * tidalcommission:open_task_editor. The record adds no structure of its own: the keys inside the
 * tag are whatever the sender puts there. type() returns TYPE for codec lookup.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenTaskEditorPayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<OpenTaskEditorPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "open_task_editor"));
    /**
     * The whole compound, nested tags included, is written as NBT and rebuilt into a new
     * CompoundTag on decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTaskEditorPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, OpenTaskEditorPayload::data, OpenTaskEditorPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
