/*
 * Reports the outcome for one slot in a custom network payload under the id
 * tidalcommission:submit_task_result. It carries four fields: a slot index, a success flag, a
 * cooldown in milliseconds and a message key string. STREAM_CODEC writes them in that order, and
 * type() returns TYPE for codec lookup.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SubmitTaskResultPayload(int slotIndex, boolean success, long cooldownMillis, String messageKey) implements CustomPacketPayload {
    public static final Type<SubmitTaskResultPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "submit_task_result"));

    /**
     * BOOL takes one byte. VAR_LONG shrinks small values, so a cooldown of 5000 ms fits in two
     * bytes, while a negative long takes ten. The message key is read last as a length-prefixed
     * UTF-8 string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubmitTaskResultPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SubmitTaskResultPayload::slotIndex,
                    ByteBufCodecs.BOOL, SubmitTaskResultPayload::success,
                    ByteBufCodecs.VAR_LONG, SubmitTaskResultPayload::cooldownMillis,
                    ByteBufCodecs.STRING_UTF8, SubmitTaskResultPayload::messageKey,
                    SubmitTaskResultPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
