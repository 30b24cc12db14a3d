// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): NBT int array (also holds UUIDs).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
	private final int[] data;

	public IntArrayTag(int[] data) {
		this.data = data;
	}

	public int[] getAsIntArray() {
		return data;
	}

	@Override
	public byte getId() {
		return TAG_INT_ARRAY;
	}

	@Override
	public IntArrayTag copy() {
		return new IntArrayTag(data.clone());
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(TAG_INT_ARRAY);
		out.writeInt(data.length);
		for (int value : data) {
			out.writeInt(value);
		}
	}

	static IntArrayTag read(DataInput in) throws IOException {
		int[] data = new int[in.readInt()];
		for (int i = 0; i < data.length; i++) {
			data[i] = in.readInt();
		}
		return new IntArrayTag(data);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IntArrayTag tag && Arrays.equals(data, tag.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		// Gives Java's array form such as [1, 2], not the game's [I;1,2] text.
		return Arrays.toString(data);
	}
}
