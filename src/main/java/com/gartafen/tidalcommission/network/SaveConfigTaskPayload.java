/*
 * Transports one NBT compound as a custom network payload under the id
 * tidalcommission:save_config_task. Which keys the tag holds is decided by whoever builds it.
 * type() returns TYPE so the networking layer can choose STREAM_CODEC when writing or reading this
 * record.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SaveConfigTaskPayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<SaveConfigTaskPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "save_config_task"));

    /**
     * A single NBT compound field, so the encoded bytes are just the tag itself with no extra
     * header from this record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveConfigTaskPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG, SaveConfigTaskPayload::data,
                    SaveConfigTaskPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
