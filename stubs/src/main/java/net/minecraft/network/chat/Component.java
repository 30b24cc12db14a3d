// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): chat/UI text, literal or translatable.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
	static MutableComponent empty() {
		return literal("");
	}

	static MutableComponent literal(String text) {
		return new MutableComponent(text, null, new Object[0]);
	}

	static MutableComponent translatable(String key) {
		return new MutableComponent(null, key, new Object[0]);
	}

	/** getString() fills %s / %n$s from the args: a Component by its getString(), anything else by String.valueOf. */
	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(null, key, args);
	}

	default FormattedCharSequence getVisualOrderText() {
		return FormattedCharSequence.forward(getString());
	}
}
