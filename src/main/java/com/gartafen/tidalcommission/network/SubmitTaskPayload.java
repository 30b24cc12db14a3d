/*
 * Bundles a slot index, a task id string and an opened tier into one custom network payload under
 * the id tidalcommission:submit_task. STREAM_CODEC writes the fields in the order listed, and
 * type() returns TYPE so the networking layer can select that codec.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SubmitTaskPayload(int slotIndex, String taskId, int openedTier) implements CustomPacketPayload {
    public static final Type<SubmitTaskPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "submit_task"));

    /**
     * The order on the wire is integer, string, integer, and it must stay aligned with the
     * constructor's parameter order. For example, slotIndex 3 and openedTier 2 each take one byte
     * as variable-length integers.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubmitTaskPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SubmitTaskPayload::slotIndex,
                    ByteBufCodecs.STRING_UTF8, SubmitTaskPayload::taskId,
                    ByteBufCodecs.VAR_INT, SubmitTaskPayload::openedTier,
                    SubmitTaskPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
