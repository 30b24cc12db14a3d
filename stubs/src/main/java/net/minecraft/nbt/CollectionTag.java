// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): NBT tag that is also a java.util.List.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
	/** The id of the elements' type, or TAG_END while empty. */
	public abstract byte getElementType();
}
