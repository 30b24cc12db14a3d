/*
 * Defines a payload holding one int, nonce, registered as
 * tidalcommission:commission_codex_request.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CommissionCodexRequestPayload(int nonce) implements CustomPacketPayload {
    public static final Type<CommissionCodexRequestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "commission_codex_request"));

    /**
     * Its wire form is just that VarInt, identical to the other single-int payloads, so the TYPE
     * id alone distinguishes it on the channel.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CommissionCodexRequestPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, CommissionCodexRequestPayload::nonce, CommissionCodexRequestPayload::new);

    /**
     * Returns the shared TYPE so the payload is matched to this STREAM_CODEC.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
