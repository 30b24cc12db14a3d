/*
 * Defines a payload wrapping one NBT compound, data, under
 * tidalcommission:create_player_commission.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CreatePlayerCommissionPayload(CompoundTag data) implements CustomPacketPayload {
    public static final Type<CreatePlayerCommissionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "create_player_commission"));

    /**
     * Only the compound itself is serialized, through COMPOUND_TAG. Which keys it holds, and how
     * they are validated, is left to the code that builds and reads it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CreatePlayerCommissionPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, CreatePlayerCommissionPayload::data,
                    CreatePlayerCommissionPayload::new);

    /**
     * Returns the static TYPE, so every instance shares one id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
