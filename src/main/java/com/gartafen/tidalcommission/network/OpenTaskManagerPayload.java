/*
 * Moves one NBT compound as a custom network payload under the id
 * tidalcommission:open_task_manager. Any meaning of its keys is set by the code that fills the
 * tag, not here. type() exposes TYPE so the networking layer can apply STREAM_CODEC.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenTaskManagerPayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<OpenTaskManagerPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "open_task_manager"));
    /**
     * Encodes the tag with the NBT compound codec and decodes it straight into the record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTaskManagerPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, OpenTaskManagerPayload::data, OpenTaskManagerPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
