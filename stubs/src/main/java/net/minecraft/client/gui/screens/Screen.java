// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a full-window GUI: widgets, input, init and close.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
	protected final Component title;
	public int width;
	public int height;
	protected Minecraft minecraft;
	protected Font font;
	private final List<GuiEventListener> children = new ArrayList<>();
	private final List<Renderable> renderables = new ArrayList<>();

	protected Screen(Component title) {
		this.title = title;
	}

	/** Sets the client and size, then builds the widgets afresh. */
	public void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		rebuildWidgets();
	}

	protected void init() {
	}

	/** Clears the widgets and the focus, runs init(), then posts ScreenEvent.Init.Post (other mods add widgets there). */
	protected void rebuildWidgets() {
		clearWidgets();
		setFocused(null);
		init();
		NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addEventWidget));
	}

	protected void clearWidgets() {
		children.clear();
		renderables.clear();
	}

	protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
		renderables.add(widget);
		children.add(widget);
		return widget;
	}

	private void addEventWidget(GuiEventListener listener) {
		children.add(listener);
		if (listener instanceof Renderable renderable) {
			renderables.add(renderable);
		}
	}

	/** The background (nothing), then every renderable widget. */
	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		renderBackground(graphics, mouseX, mouseY, partialTick);
		for (Renderable renderable : List.copyOf(renderables)) {
			renderable.render(graphics, mouseX, mouseY, partialTick);
		}
	}

	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	protected void renderBlurredBackground(float partialTick) {
	}

	/** Escape closes the screen; other keys go to the focused widget. */
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
			onClose();
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	public boolean shouldCloseOnEsc() {
		return true;
	}

	public void onClose() {
		minecraft.setScreen(null);
	}

	public void tick() {
	}

	public void resize(Minecraft minecraft, int width, int height) {
		init(minecraft, width, height);
	}

	/** Called when another screen (or none) replaces this one. */
	public void removed() {
	}

	public boolean isPauseScreen() {
		return true;
	}

	@Override
	public List<? extends GuiEventListener> children() {
		return children;
	}

	/** Stand-in: what render draws, in order. */
	public List<Renderable> renderables() {
		return renderables;
	}
}
