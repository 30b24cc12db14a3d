// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): draws nothing; records drawn text with screen positions.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
	private final Minecraft minecraft;
	private final PoseStack pose = new PoseStack();
	private final List<Text> texts = new ArrayList<>();

	public GuiGraphics(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public PoseStack pose() {
		return pose;
	}

	public int guiWidth() {
		return minecraft.getWindow().getGuiScaledWidth();
	}

	public int guiHeight() {
		return minecraft.getWindow().getGuiScaledHeight();
	}

	/** Records the text at its on-screen position (empty text shows nothing and is not recorded). */
	public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
		if (!text.isEmpty()) {
			PoseStack.Pose last = pose.last();
			texts.add(new Text(last.screenX(x), last.screenY(y), text));
		}
		return x + font.width(text);
	}

	public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
		return drawString(font, text.getString(), x, y, color, dropShadow);
	}

	public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
		return drawString(font, text.text(), x, y, color, dropShadow);
	}

	public void drawCenteredString(Font font, Component text, int x, int y, int color) {
		String plain = text.getString();
		drawString(font, plain, x - font.width(plain) / 2, y, color, true);
	}

	public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
		for (FormattedCharSequence line : font.split(text, lineWidth)) {
			drawString(font, line, x, y, color, false);
			y += font.lineHeight;
		}
	}

	/** Stand-in: the text drawn so far, in draw order. */
	public List<Text> texts() {
		return Collections.unmodifiableList(texts);
	}

	/** Records the texture as "[name]" where it is drawn, so the art that can be clicked shows in the text. */
	public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth,
			int textureHeight) {
		String path = texture.getPath();
		drawString(minecraft.font, "[" + path.substring(path.lastIndexOf('/') + 1).replace(".png", "") + "]", x, y, 0, false);
	}

	/** Records the item as "[id]" where it is drawn. */
	public void renderItem(ItemStack stack, int x, int y) {
		if (!stack.isEmpty()) {
			drawString(minecraft.font, "[" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + "]", x, y, 0, false);
		}
	}

	/** Records the count label the game draws on an item: the given text, or the count when it isn't 1. */
	public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
		String label = text != null ? text : stack.getCount() != 1 ? String.valueOf(stack.getCount()) : null;
		if (!stack.isEmpty() && label != null) {
			drawString(font, label, x + 17 - font.width(label), y + 9, 0, true);
		}
	}

	// Nothing below draws anything.

	public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
	}

	public void fill(int minX, int minY, int maxX, int maxY, int color) {
	}

	public void hLine(int minX, int maxX, int y, int color) {
	}

	public void vLine(int x, int minY, int maxY, int color) {
	}

	public void renderOutline(int x, int y, int width, int height, int color) {
	}

	public void enableScissor(int minX, int minY, int maxX, int maxY) {
	}

	public void disableScissor() {
	}

	/** Stand-in: one drawn string and where it appeared on the GUI-scaled screen. */
	public record Text(int x, int y, String text) {
	}
}
