// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the basic buffer codecs (var-ints, UTF-8, NBT).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public interface ByteBufCodecs {
	StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

	/** 7 bits a byte, low bits first, high bit set while more follow; a negative int takes 5 bytes. */
	StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buffer, value) -> writeVarLong(buffer, value & 0xFFFFFFFFL),
			buffer -> (int) readVarLong(buffer, 5));

	/** As VAR_INT for 64 bits; a negative long takes 10 bytes. */
	StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, buffer -> readVarLong(buffer, 10));

	/** A VAR_INT byte count, then the UTF-8 bytes. */
	StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buffer, value) -> {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		VAR_INT.encode(buffer, bytes.length);
		buffer.writeBytes(bytes);
	}, buffer -> {
		int length = VAR_INT.decode(buffer);
		if (length < 0 || length > buffer.readableBytes()) {
			throw new IllegalStateException("String of " + length + " bytes, but " + buffer.readableBytes() + " are left");
		}
		byte[] bytes = new byte[length];
		buffer.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	});

	/** The stand-in's binary NBT form (Tag.write / Tag.read). */
	StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buffer, tag) -> {
		try {
			tag.write(new ByteBufOutputStream(buffer));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}, buffer -> {
		try {
			if (Tag.read(new ByteBufInputStream(buffer)) instanceof CompoundTag tag) {
				return tag;
			}
			throw new IllegalStateException("Not a compound tag");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	});

	private static void writeVarLong(ByteBuf buffer, long value) {
		while ((value & ~0x7FL) != 0) {
			buffer.writeByte((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		buffer.writeByte((int) value);
	}

	private static long readVarLong(ByteBuf buffer, int maxBytes) {
		long value = 0;
		for (int i = 0; i < maxBytes; i++) {
			byte b = buffer.readByte();
			value |= (long) (b & 0x7F) << (7 * i);
			if ((b & 0x80) == 0) {
				return value;
			}
		}
		throw new IllegalStateException("Var-int longer than " + maxBytes + " bytes");
	}
}
