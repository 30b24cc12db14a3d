// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): NBT list, a mutable List<Tag> of one element type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends CollectionTag<Tag> {
	private final List<Tag> list = new ArrayList<>();
	private byte type = TAG_END;

	@Override
	public byte getElementType() {
		return type;
	}

	@Override
	public byte getId() {
		return TAG_LIST;
	}

	@Override
	public Tag get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public Tag set(int index, Tag tag) {
		checkType(tag);
		return list.set(index, tag);
	}

	@Override
	public void add(int index, Tag tag) {
		checkType(tag);
		list.add(index, tag);
	}

	@Override
	public Tag remove(int index) {
		Tag removed = list.remove(index);
		if (list.isEmpty()) {
			type = TAG_END;
		}
		return removed;
	}

	// A list holds one element type; a different type is refused as the game does.
	private void checkType(Tag tag) {
		if (type == TAG_END || list.isEmpty()) {
			type = tag.getId();
		} else if (type != tag.getId()) {
			throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
		}
	}

	public CompoundTag getCompound(int index) {
		return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
	}

	public String getString(int index) {
		return index >= 0 && index < list.size() && list.get(index) instanceof StringTag tag ? tag.value() : "";
	}

	public int getInt(int index) {
		return index >= 0 && index < list.size() && list.get(index) instanceof IntTag tag ? tag.value() : 0;
	}

	@Override
	public ListTag copy() {
		ListTag copy = new ListTag();
		for (Tag tag : list) {
			copy.add(tag.copy());
		}
		return copy;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(TAG_LIST);
		// The game writes the element type once before the count and then bare payloads, while
		// here each element carries its own type id, which read relies on.
		out.writeInt(list.size());
		for (Tag tag : list) {
			tag.write(out);
		}
	}

	static ListTag read(DataInput in) throws IOException {
		ListTag tag = new ListTag();
		for (int i = in.readInt(); i > 0; i--) {
			tag.add(Tag.read(in));
		}
		return tag;
	}
}
