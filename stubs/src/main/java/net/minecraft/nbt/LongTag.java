// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): NBT long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
	public static LongTag valueOf(long value) {
		// Always a new tag, while the game reuses cached tags for small values.
		return new LongTag(value);
	}

	@Override
	public byte getId() {
		return TAG_LONG;
	}

	@Override
	public Number getAsNumber() {
		return value;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(TAG_LONG);
		out.writeLong(value);
	}
}
