// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): NBT double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
	public static DoubleTag valueOf(double value) {
		return new DoubleTag(value);
	}

	@Override
	public byte getId() {
		return TAG_DOUBLE;
	}

	@Override
	public Number getAsNumber() {
		return value;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Writes the type id before the payload, unlike the game's tags.
		out.writeByte(TAG_DOUBLE);
		out.writeDouble(value);
	}
}
