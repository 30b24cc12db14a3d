// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): text component with appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

/**
 * Carries no style and only literal or translatable text, unlike the game's component, which also
 * holds formatting and other content kinds.
 */
public final class MutableComponent implements Component {
	private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

	private final String literal;
	private final String key;
	private final Object[] args;
	private final List<Component> siblings = new ArrayList<>();

	MutableComponent(String literal, String key, Object[] args) {
		this.literal = literal;
		this.key = key;
		this.args = args;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	@Override
	public String getString() {
		StringBuilder text = new StringBuilder(literal != null ? literal : format(Language.getInstance().getOrDefault(key)));
		for (Component sibling : siblings) {
			text.append(sibling.getString());
		}
		return text.toString();
	}

	// %s takes the next argument, %n$s argument n, %% is a percent sign; a reference past the
	// arguments stays as written.
	private String format(String pattern) {
		Matcher matcher = PLACEHOLDER.matcher(pattern);
		StringBuilder out = new StringBuilder();
		int next = 0;
		while (matcher.find()) {
			String replacement = matcher.group();
			if (matcher.group(2).equals("%")) {
				replacement = matcher.group(1) == null ? "%" : replacement;
			} else {
				int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
				if (index >= 0 && index < args.length) {
					replacement = args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
				}
			}
			matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	@Override
	public String toString() {
		// Gives the plain text, while the game's toString prints a debug form of the contents.
		return getString();
	}
}
