// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): NBT byte value (booleans are stored as bytes).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
	public static ByteTag valueOf(byte value) {
		return new ByteTag(value);
	}

	@Override
	public byte getId() {
		return TAG_BYTE;
	}

	@Override
	public Number getAsNumber() {
		return value;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(TAG_BYTE);
		out.writeByte(value);
	}
}
