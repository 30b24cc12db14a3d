/*
 * Wraps one file name string as a custom network payload under the id
 * tidalcommission:test_config_task. STREAM_CODEC turns the record into bytes and back, and type()
 * returns TYPE so the networking layer can match this record to that codec.
 */
package com.gartafen.tidalcommission.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TestConfigTaskPayload(String fileName) implements CustomPacketPayload {
    public static final Type<TestConfigTaskPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tidalcommission", "test_config_task"));

    /**
     * The name goes over the wire as a length-prefixed UTF-8 string and is passed unchanged into
     * the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TestConfigTaskPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, TestConfigTaskPayload::fileName,
                    TestConfigTaskPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
