/*
 * Wraps one NBT compound as a custom network payload under the id
 * tidalcommission:save_config_settings. The record does not check the tag's contents; it only
 * carries them. type() returns TYPE so the networking layer can pair the record with STREAM_CODEC.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SaveConfigSettingsPayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<SaveConfigSettingsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "save_config_settings"));
    /**
     * The compound is serialised whole as NBT and comes back as a fresh CompoundTag through the
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveConfigSettingsPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, SaveConfigSettingsPayload::data, SaveConfigSettingsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
