// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a one-line text field (typing appends at the end).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private Predicate<String> filter = value -> true;
	private Consumer<String> responder;
	private Component hint;
	private boolean editable = true;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	/** Ignored when the filter refuses it; cut to the max length; the responder hears the new value. */
	public void setValue(String text) {
		if (!filter.test(text)) {
			return;
		}
		value = text.length() > maxLength ? text.substring(0, maxLength) : text;
		changed();
	}

	public String getValue() {
		return value;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (value.length() > maxLength) {
			value = value.substring(0, maxLength);
			changed();
		}
	}

	public void setFilter(Predicate<String> filter) {
		this.filter = filter;
	}

	public void setResponder(Consumer<String> responder) {
		this.responder = responder;
	}

	public void setHint(Component hint) {
		this.hint = hint;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public void onClick(double mouseX, double mouseY) {
		setFocused(true);
	}

	/** Appends a printable character while focused and editable, within the max length and the filter. */
	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		if (!canType()) {
			return false;
		}
		if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7' && value.length() < maxLength) {
			String next = value + codePoint;
			if (filter.test(next)) {
				value = next;
				changed();
			}
		}
		return true;
	}

	/** Backspace deletes the last character. */
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (!canType() || keyCode != GLFW.GLFW_KEY_BACKSPACE) {
			return false;
		}
		if (!value.isEmpty()) {
			String next = value.substring(0, value.length() - 1);
			if (filter.test(next)) {
				value = next;
				changed();
			}
		}
		return true;
	}

	/** The value (as much as fits), or the hint while empty. */
	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		Component shown = value.isEmpty() && hint != null ? hint : Component.literal(value);
		String text = font.plainSubstrByWidth(shown.getString(), getWidth() - 8);
		graphics.drawString(font, text, getX() + 4, getY() + (getHeight() - 8) / 2, editable ? 0xFFE0E0E0 : 0xFF707070, true);
	}

	private boolean canType() {
		return visible && isFocused() && editable;
	}

	private void changed() {
		if (responder != null) {
			responder.accept(value);
		}
	}
}
