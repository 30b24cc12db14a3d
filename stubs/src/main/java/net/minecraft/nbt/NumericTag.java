// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): common view of the numeric NBT tags.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
	Number getAsNumber();

	/** Numeric tags are immutable, so a copy is the tag itself. */
	@Override
	default NumericTag copy() {
		return this;
	}
}
