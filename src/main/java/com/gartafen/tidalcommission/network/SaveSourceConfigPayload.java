/*
 * Sends one NBT compound as a custom network payload under the id
 * tidalcommission:save_source_config. The record only carries the tag and leaves its meaning to
 * the code that reads it. type() returns TYPE for the networking layer's codec lookup.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SaveSourceConfigPayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<SaveSourceConfigPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "save_source_config"));
    /**
     * Writes and reads the tag with the standard NBT compound codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveSourceConfigPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, SaveSourceConfigPayload::data, SaveSourceConfigPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
