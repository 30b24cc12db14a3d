// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): NBT int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
	public static IntTag valueOf(int value) {
		// Always a new tag, while the game reuses cached tags for small values.
		return new IntTag(value);
	}

	@Override
	public byte getId() {
		return TAG_INT;
	}

	@Override
	public Number getAsNumber() {
		return value;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(TAG_INT);
		out.writeInt(value);
	}
}
