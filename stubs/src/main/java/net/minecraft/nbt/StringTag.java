// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): NBT string value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public record StringTag(String value) implements Tag {
	public StringTag {
		java.util.Objects.requireNonNull(value, "Null string not allowed");
	}

	/**
	 * Always a new tag, while the game returns one shared tag for the empty string.
	 */
	public static StringTag valueOf(String value) {
		return new StringTag(value);
	}

	public String getAsString() {
		return value;
	}

	@Override
	public byte getId() {
		return TAG_STRING;
	}

	@Override
	public StringTag copy() {
		return this;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Length-prefixed UTF-8 rather than writeUTF, so strings past 64 KiB survive.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeByte(TAG_STRING);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	static StringTag read(DataInput in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new StringTag(new String(bytes, StandardCharsets.UTF_8));
	}
}
