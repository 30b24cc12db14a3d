// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): NBT compound with typed get/put and defaults.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Getters give 0, "", false or an empty tag/list when the key is missing or holds another type. */
public final class CompoundTag implements Tag {
	/**
	 * Only the value types seen here are kept and read, while the game's compound also has byte,
	 * short, float, byte-array and long-array getters and setters that this stub lacks.
	 */
	private final Map<String, Tag> tags = new LinkedHashMap<>();

	@Override
	public byte getId() {
		return TAG_COMPOUND;
	}

	public Set<String> getAllKeys() {
		return tags.keySet();
	}

	public int size() {
		return tags.size();
	}

	public boolean isEmpty() {
		return tags.isEmpty();
	}

	public boolean contains(String key) {
		return tags.containsKey(key);
	}

	public boolean contains(String key, int type) {
		Tag tag = tags.get(key);
		return tag != null && (tag.getId() == type || type == TAG_ANY_NUMERIC && tag instanceof NumericTag);
	}

	public Tag get(String key) {
		return tags.get(key);
	}

	public Tag put(String key, Tag tag) {
		if (tag == null) {
			throw new NullPointerException("Invalid null NBT value with key " + key);
		}
		return tags.put(key, tag);
	}

	public void remove(String key) {
		tags.remove(key);
	}

	public void putBoolean(String key, boolean value) {
		put(key, ByteTag.valueOf((byte) (value ? 1 : 0)));
	}

	public void putInt(String key, int value) {
		put(key, IntTag.valueOf(value));
	}

	public void putLong(String key, long value) {
		put(key, LongTag.valueOf(value));
	}

	public void putDouble(String key, double value) {
		put(key, DoubleTag.valueOf(value));
	}

	public void putString(String key, String value) {
		put(key, StringTag.valueOf(value));
	}

	public void putIntArray(String key, int[] value) {
		put(key, new IntArrayTag(value));
	}

	/** A UUID is stored as four ints, most significant first. */
	public void putUUID(String key, UUID value) {
		long most = value.getMostSignificantBits();
		long least = value.getLeastSignificantBits();
		putIntArray(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
	}

	private Number number(String key) {
		return tags.get(key) instanceof NumericTag tag ? tag.getAsNumber() : 0;
	}

	public boolean getBoolean(String key) {
		return number(key).byteValue() != 0;
	}

	public int getInt(String key) {
		return number(key).intValue();
	}

	public long getLong(String key) {
		return number(key).longValue();
	}

	public double getDouble(String key) {
		return number(key).doubleValue();
	}

	public String getString(String key) {
		return tags.get(key) instanceof StringTag tag ? tag.value() : "";
	}

	public int[] getIntArray(String key) {
		return tags.get(key) instanceof IntArrayTag tag ? tag.getAsIntArray() : new int[0];
	}

	public boolean hasUUID(String key) {
		return tags.get(key) instanceof IntArrayTag tag && tag.getAsIntArray().length == 4;
	}

	/** Throws when the key holds no UUID, as the game does. */
	public UUID getUUID(String key) {
		if (!hasUUID(key)) {
			throw new IllegalArgumentException("No UUID at key " + key);
		}
		int[] v = getIntArray(key);
		return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
	}

	/** The stored compound itself (changes show through), or a new detached one. */
	public CompoundTag getCompound(String key) {
		return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
	}

	/** The stored list when empty or of the given element type, otherwise a new detached one. */
	public ListTag getList(String key, int type) {
		return tags.get(key) instanceof ListTag tag && (tag.isEmpty() || tag.getElementType() == type) ? tag : new ListTag();
	}

	@Override
	public CompoundTag copy() {
		CompoundTag copy = new CompoundTag();
		tags.forEach((key, tag) -> copy.put(key, tag.copy()));
		return copy;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeByte(TAG_COMPOUND);
		// Unlike the game's NBT, which writes each entry as a type byte, a short-length key and
		// the payload and closes the compound with an end tag, this writes a count first and each
		// key as a full string tag.
		out.writeInt(tags.size());
		for (Map.Entry<String, Tag> entry : tags.entrySet()) {
			StringTag.valueOf(entry.getKey()).write(out);
			entry.getValue().write(out);
		}
	}

	static CompoundTag read(DataInput in) throws IOException {
		CompoundTag tag = new CompoundTag();
		for (int i = in.readInt(); i > 0; i--) {
			String key = ((StringTag) Tag.read(in)).value();
			tag.put(key, Tag.read(in));
		}
		return tag;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CompoundTag tag && tags.equals(tag.tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	@Override
	public String toString() {
		// Gives Java's map form, not the SNBT text the game prints.
		return tags.toString();
	}
}
