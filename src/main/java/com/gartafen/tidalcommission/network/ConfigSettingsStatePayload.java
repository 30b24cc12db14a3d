/*
 * Defines a payload pairing an NBT compound, data, with a message key string, sent under
 * tidalcommission:config_settings_state. It has the same layout as the codex state payload.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ConfigSettingsStatePayload(CompoundTag data, String messageKey) implements CustomPacketPayload {
    public static final Type<ConfigSettingsStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "config_settings_state"));

    /**
     * Fields travel in declaration order, data then messageKey. Changing that order on one side
     * only would make the other side misread the stream.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfigSettingsStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG,
                    ConfigSettingsStatePayload::data,
                    ByteBufCodecs.STRING_UTF8,
                    ConfigSettingsStatePayload::messageKey,
                    ConfigSettingsStatePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
