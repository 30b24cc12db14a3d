/*
 * Pairs an NBT compound with a message key string in one custom network payload under the id
 * tidalcommission:player_commission_list. STREAM_CODEC writes the tag first and the string second.
 * type() returns TYPE so the networking layer can find that codec for this record.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlayerCommissionListPayload(CompoundTag data, String messageKey) implements CustomPacketPayload {
    public static final Type<PlayerCommissionListPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "player_commission_list"));

    /**
     * Decoding reads the compound and then the length-prefixed UTF-8 key in exactly this order. If
     * a field is added or moved, both the writer and the reader change together because they share
     * this single definition.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCommissionListPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG, PlayerCommissionListPayload::data,
                    ByteBufCodecs.STRING_UTF8, PlayerCommissionListPayload::messageKey,
                    PlayerCommissionListPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
