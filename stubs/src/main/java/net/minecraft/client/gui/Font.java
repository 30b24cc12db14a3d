// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): text measure: 6 px per character, 9 px lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	/** Stand-in: the fixed advance of every character. */
	public static final int CHAR_WIDTH = 6;

	public final int lineHeight = 9;

	public int width(String text) {
		return text.codePointCount(0, text.length()) * CHAR_WIDTH;
	}

	public int width(FormattedText text) {
		return width(text.getString());
	}

	/** Word wrap to lines no wider than maxWidth; a word too long for a line is broken; '\n' starts a new line. */
	public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String paragraph : text.getString().split("\n", -1)) {
			String line = "";
			boolean first = true;
			for (String word : paragraph.split(" ", -1)) {
				String candidate = first ? word : line + " " + word;
				first = false;
				if (width(candidate) <= maxWidth) {
					line = candidate;
					continue;
				}
				if (!line.isEmpty()) {
					lines.add(FormattedCharSequence.forward(line));
				}
				line = word;
				while (width(line) > maxWidth) {
					String head = plainSubstrByWidth(line, maxWidth);
					if (head.isEmpty()) {
						head = line.substring(0, line.offsetByCodePoints(0, 1));
					}
					lines.add(FormattedCharSequence.forward(head));
					line = line.substring(head.length());
				}
			}
			lines.add(FormattedCharSequence.forward(line));
		}
		return lines;
	}

	/** The longest start of the text no wider than maxWidth. */
	public String plainSubstrByWidth(String text, int maxWidth) {
		int fit = Math.max(0, maxWidth / CHAR_WIDTH);
		int count = text.codePointCount(0, text.length());
		return fit >= count ? text : text.substring(0, text.offsetByCodePoints(0, fit));
	}
}
