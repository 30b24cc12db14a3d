// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): NBT tag base with type ids and a binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
	byte TAG_END = 0;
	byte TAG_BYTE = 1;
	byte TAG_INT = 3;
	byte TAG_LONG = 4;
	byte TAG_DOUBLE = 6;
	byte TAG_STRING = 8;
	byte TAG_LIST = 9;
	byte TAG_COMPOUND = 10;
	byte TAG_INT_ARRAY = 11;
	/** Accepted by contains(key, type) for any numeric tag. */
	int TAG_ANY_NUMERIC = 99;

	byte getId();

	Tag copy();

	/** Stand-in binary form: the type id, then the payload; read back by {@link #read}. */
	void write(DataOutput out) throws IOException;

	static Tag read(DataInput in) throws IOException {
		byte id = in.readByte();
		return switch (id) {
			case TAG_BYTE -> ByteTag.valueOf(in.readByte());
			case TAG_INT -> IntTag.valueOf(in.readInt());
			case TAG_LONG -> LongTag.valueOf(in.readLong());
			case TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
			case TAG_STRING -> StringTag.read(in);
			case TAG_LIST -> ListTag.read(in);
			case TAG_COMPOUND -> CompoundTag.read(in);
			case TAG_INT_ARRAY -> IntArrayTag.read(in);
			default -> throw new IOException("Unknown tag type " + id);
		};
	}
}
