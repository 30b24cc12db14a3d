// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the client: player, level, screen, ticks and frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
	private static Minecraft instance;

	public LocalPlayer player;
	public ClientLevel level;
	public Screen screen;
	public final Font font = new Font();
	public final Options options = new Options();
	public final File gameDirectory;
	private final Window window = new Window();
	private final SoundManager soundManager = new SoundManager();
	private final ToastComponent toasts = new ToastComponent(this);
	private final List<LayeredDraw.Layer> guiLayers = new ArrayList<>();
	private IntegratedServer singleplayerServer;

	/** Stand-in: the host builds the client, then calls setInstance. */
	public Minecraft(File gameDirectory) {
		this.gameDirectory = gameDirectory;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	/** Stand-in: makes this the client getInstance() returns. */
	public static void setInstance(Minecraft minecraft) {
		instance = minecraft;
	}

	public IntegratedServer getSingleplayerServer() {
		return singleplayerServer;
	}

	public boolean hasSingleplayerServer() {
		return singleplayerServer != null;
	}

	/** Stand-in: the server of the single-player world this client plays in. */
	public void setSingleplayerServer(IntegratedServer server) {
		this.singleplayerServer = server;
	}

	/** Single player only: never a remote server. */
	public ServerData getCurrentServer() {
		return null;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public ToastComponent getToasts() {
		return toasts;
	}

	public Window getWindow() {
		return window;
	}

	/** The old screen is told it was removed; the new one (null closes) is initialised at the GUI-scaled size. */
	public void setScreen(Screen screen) {
		if (this.screen != null) {
			this.screen.removed();
		}
		this.screen = screen;
		if (screen != null) {
			screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
		}
	}

	/** Stand-in: the GUI layers in drawing order (the host fills it from RegisterGuiLayersEvent). */
	public List<LayeredDraw.Layer> guiLayers() {
		return guiLayers;
	}

	/** Stand-in: one client tick: the inventory key, the open screen's tick, then ClientTickEvent.Post. */
	public void tick() {
		while (options.keyInventory.consumeClick()) {
			// Presses made while a screen is open are dropped, as the game does.
			if (screen == null && player != null) {
				setScreen(player.isCreative() ? new CreativeModeInventoryScreen(player) : new InventoryScreen(player));
			}
		}
		if (screen != null) {
			screen.tick();
		}
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
	}

	/** Stand-in: one frame: the GUI layers, the open screen, then the toasts; the graphics keep the drawn text. */
	public GuiGraphics renderFrame(int mouseX, int mouseY) {
		GuiGraphics graphics = new GuiGraphics(this);
		for (LayeredDraw.Layer layer : List.copyOf(guiLayers)) {
			layer.render(graphics, DeltaTracker.FIXED);
		}
		if (screen != null) {
			screen.render(graphics, mouseX, mouseY, 0.0F);
		}
		toasts.render(graphics);
		return graphics;
	}

	/** Stand-in: a key press: the open screen takes it first; otherwise it counts as a click of every mapping on that key. */
	public void pressKey(int keyCode) {
		if (screen != null && screen.keyPressed(keyCode, 0, 0)) {
			return;
		}
		for (KeyMapping mapping : KeyMapping.all()) {
			if (mapping.matches(keyCode, 0)) {
				mapping.click();
			}
		}
	}
}
