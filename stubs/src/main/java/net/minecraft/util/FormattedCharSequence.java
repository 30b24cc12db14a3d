// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a line of text ready to draw.
package net.minecraft.util;

public interface FormattedCharSequence {
	/** Stand-in: the plain text of the line. */
	String text();

	/** Stand-in: a sequence over the given plain text. */
	static FormattedCharSequence forward(String text) {
		return () -> text;
	}
}
