// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the example host that boots the mod as FML and the game do, then plays from standard input.
package example;

import com.gartafen.tidalcommission.TidalCommissionMod;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * One JVM plays the physical client with its integrated server, as single player does. Usage:
 * {@code ExampleHost [permission level, default 2]}; then one input line per action:
 * {@code /<command>}, {@code tick [n]}, {@code key <mapping>}, {@code click <x> <y>},
 * {@code scroll <x> <y> <amount>}, {@code type <text>}, {@code screen}, {@code give <item> [count]},
 * {@code use <item>}, {@code kill <entity type>}, {@code biome <biome>}, {@code quit}.
 */
public final class ExampleHost {
	private final PrintStream out;
	public final IEventBus modBus;
	public final IntegratedServer server;
	public final ServerPlayer player;
	public final Minecraft minecraft;
	public final LocalPlayer localPlayer;
	public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
	private int mouseX;
	private int mouseY;

	private ExampleHost(Path gameDir, int permissionLevel, PrintStream out) {
		this.out = out;
		// FML: the game folder first (the mod keeps config paths in static fields), then the mod list.
		System.setProperty("fml.gameDir", gameDir.toString());
		ModList.get().setLoaded(TidalCommissionMod.MODID);
		Player.messageSink = (receiver, message) -> out.println((message.actionBar() ? "[action bar] " : "[chat] ") + message.text().getString());

		// FML constructs the @Mod class on its own mod bus, then posts the registration events.
		modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
		new TidalCommissionMod(modBus);
		modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
		modBus.post(new RegisterEvent(BuiltInRegistries.CREATIVE_MODE_TAB));
		modBus.post(new RegisterPayloadHandlersEvent());
		modBus.post(new RegisterKeyMappingsEvent());
		RegisterGuiLayersEvent layers = modBus.post(new RegisterGuiLayersEvent());

		// The integrated server starts: datapack reload listeners, tags, then commands.
		server = new IntegratedServer(FMLPaths.GAMEDIR.get().resolve("saves").resolve("world"));
		ServerLifecycleHooks.setCurrentServer(server);
		AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(server.registryAccess()));
		reload.getListeners().forEach(listener -> listener.reload(ResourceManager.CLASS_PATH));
		NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(server.registryAccess(), TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
		NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));

		// The client: its level, its commands and its GUI layers.
		minecraft = new Minecraft(gameDir.toFile());
		Minecraft.setInstance(minecraft);
		minecraft.setSingleplayerServer(server);
		minecraft.guiLayers().addAll(layers.layers());
		NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
		ToastComponent.toastSink = toast -> {
			// Each toast is printed as it comes, with the text its first frame draws.
			GuiGraphics graphics = new GuiGraphics(minecraft);
			toast.render(graphics, minecraft.getToasts(), 0L);
			StringBuilder text = new StringBuilder("[toast]");
			graphics.texts().forEach(drawn -> text.append(' ').append(drawn.text()));
			out.println(text);
		};

		// One survival player joins.
		player = join("Player", permissionLevel);
		minecraft.level = new ClientLevel(server);
		localPlayer = new LocalPlayer(minecraft.level, player);
		minecraft.player = localPlayer;
		NetworkRegistry.bindClient(player, localPlayer);
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		NetworkRegistry.flush();
	}

	/** Boots the mod with its game folder at gameDir and one player with the given permission level. */
	public static ExampleHost boot(Path gameDir, int permissionLevel, PrintStream out) {
		return new ExampleHost(gameDir, permissionLevel, out);
	}

	public static void main(String[] args) throws IOException {
		int permission = args.length > 0 ? Integer.parseInt(args[0]) : 2;
		ExampleHost host = boot(Path.of(System.getProperty("fml.gameDir", "run")), permission, System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		System.out.println("Ready. Player \"" + host.player.getGameProfile().getName() + "\" joined with permission level " + permission + ".");
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
			if (!line.isBlank()) {
				System.out.println("> " + line.trim());
				host.run(line.trim());
			}
		}
		// Quitting leaves the world: the client logs out first, as the game does.
		NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
	}

	/** Adds another survival player to the server (no client of its own) and logs it in. */
	public ServerPlayer join(String name, int permissionLevel) {
		ServerPlayer joined = new ServerPlayer(server, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		joined.setPermissionLevel(permissionLevel);
		joined.setCreative(false);
		server.getPlayerList().addPlayer(joined);
		if (player != null) {
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
			NetworkRegistry.flush();
		}
		return joined;
	}

	/** Runs one input line; mistakes are printed, not thrown. */
	public void run(String line) {
		String[] words = line.split(" ");
		try {
			switch (words[0]) {
				case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
				case "key" -> key(line.substring(4).trim());
				case "click" -> click(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
				case "scroll" -> scroll(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Double.parseDouble(words[3]));
				case "type" -> type(line.substring(Math.min(line.length(), 5)));
				case "screen" -> out.print(screen());
				case "give" -> give(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
				case "use" -> use(words[1]);
				case "kill" -> kill(words[1]);
				case "biome" -> biome(words[1]);
				default -> {
					if (line.startsWith("/")) {
						command(line.substring(1));
					} else {
						out.println("Unknown input: " + line);
					}
				}
			}
		} catch (RuntimeException e) {
			out.println("Error: " + e);
		}
	}

	/** A command line as typed in chat: the client tree first, then the server's. */
	public void command(String command) {
		CommandSourceStack source = player.createCommandSourceStack();
		if (clientCommands.canParse(command, source)) {
			try {
				clientCommands.execute(command, source);
			} catch (Exception e) {
				out.println("[chat] " + e.getMessage());
			}
		} else {
			server.getCommands().performPrefixedCommand(source, command);
		}
		NetworkRegistry.flush();
	}

	/** n game ticks: the server and its players, then the client with a frame of its screen and HUD. */
	public void tick(int n) {
		for (int i = 0; i < n; i++) {
			Util.pass(50L);
			server.tickServer();
			for (ServerPlayer each : server.getPlayerList().getPlayers()) {
				NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(each));
			}
			NetworkRegistry.flush();
			minecraft.tick();
			NetworkRegistry.flush();
			minecraft.renderFrame(mouseX, mouseY);
		}
	}

	/** Presses a key mapping by name (or escape, enter, backspace, tab), then lets one tick pass. */
	public void key(String name) {
		int code = switch (name.toLowerCase(Locale.ROOT)) {
			case "escape" -> 256;
			case "enter" -> 257;
			case "tab" -> 258;
			case "backspace" -> 259;
			default -> {
				KeyMapping mapping = KeyMapping.byName(name);
				if (mapping == null) {
					throw new IllegalArgumentException("no key mapping " + name);
				}
				yield mapping.keyCode();
			}
		};
		minecraft.pressKey(code);
		NetworkRegistry.flush();
		tick(1);
	}

	public void click(int x, int y) {
		mouseX = x;
		mouseY = y;
		if (minecraft.screen != null) {
			minecraft.renderFrame(x, y);
			minecraft.screen.mouseClicked(x, y, 0);
			if (minecraft.screen != null) {
				minecraft.screen.mouseReleased(x, y, 0);
			}
		}
		NetworkRegistry.flush();
	}

	public void scroll(int x, int y, double amount) {
		mouseX = x;
		mouseY = y;
		if (minecraft.screen != null) {
			minecraft.screen.mouseScrolled(x, y, 0.0, amount);
		}
		NetworkRegistry.flush();
	}

	/** Types into the focused text box of the open screen. */
	public void type(String text) {
		for (char c : text.toCharArray()) {
			if (minecraft.screen != null) {
				minecraft.screen.charTyped(c, 0);
			}
		}
		NetworkRegistry.flush();
	}

	/** The open screen's text with positions, and the HUD, as the last frame drew them. */
	public String screen() {
		GuiGraphics frame = minecraft.renderFrame(mouseX, mouseY);
		StringBuilder text = new StringBuilder();
		text.append(minecraft.screen == null ? "No screen open" : "Screen " + minecraft.screen.getClass().getSimpleName()).append('\n');
		for (GuiGraphics.Text drawn : frame.texts()) {
			text.append("  (").append(drawn.x()).append(", ").append(drawn.y()).append(") ").append(drawn.text()).append('\n');
		}
		return text.toString();
	}

	public void give(String itemId, int count) {
		Item item = item(itemId);
		ItemStack stack = new ItemStack(item, count);
		if (!player.getInventory().add(stack)) {
			player.drop(stack, false);
		}
		out.println("Gave " + count + " " + BuiltInRegistries.ITEM.getKey(item));
	}

	/** Right-click with the item in hand: it is moved to the selected hotbar slot, then used on both sides. */
	public void use(String itemId) {
		Item item = item(itemId);
		Inventory inventory = player.getInventory();
		int slot = -1;
		for (int i = 0; i < inventory.getContainerSize() && slot < 0; i++) {
			slot = inventory.getItem(i).is(item) ? i : -1;
		}
		if (slot < 0) {
			out.println("No " + BuiltInRegistries.ITEM.getKey(item) + " in the inventory");
			return;
		}
		ItemStack held = inventory.getItem(inventory.selected);
		inventory.setItem(inventory.selected, inventory.getItem(slot));
		inventory.setItem(slot, held);
		if (player.getCooldowns().isOnCooldown(item)) {
			out.println(BuiltInRegistries.ITEM.getKey(item) + " is cooling down");
			return;
		}
		item.use(minecraft.level, localPlayer, InteractionHand.MAIN_HAND);
		NetworkRegistry.flush();
		item.use(player.level(), player, InteractionHand.MAIN_HAND);
		NetworkRegistry.flush();
	}

	/** The player kills one mob of the given type. */
	public void kill(String entityTypeId) {
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(entityTypeId))
				.orElseThrow(() -> new IllegalArgumentException("no entity type " + entityTypeId));
		if (!(type.create(player.level()) instanceof Mob mob)) {
			throw new IllegalArgumentException("not a mob: " + entityTypeId);
		}
		mob.setLastHurtByMob(player);
		NeoForge.EVENT_BUS.post(new LivingDeathEvent((LivingEntity) mob, new DamageSource(player)));
		NetworkRegistry.flush();
		out.println("Killed a " + entityTypeId);
	}

	/** The player now stands in the given biome (seen on the next player tick). */
	public void biome(String biomeId) {
		player.level().setBiome(player.blockPosition(), ResourceKey.create(Registries.BIOME, ResourceLocation.parse(biomeId)));
		out.println("Now in " + biomeId);
	}

	private static Item item(String itemId) {
		Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
		if (item == Items.AIR) {
			throw new IllegalArgumentException("no item " + itemId);
		}
		return item;
	}
}
