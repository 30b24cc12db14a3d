/*
 * Boots the example host once for the class and checks what the mod registers: the four items and
 * their creative-tab order, commands on the server and client dispatchers, a network registration
 * for every payload class, and a board given on first login.
 */
package com.gartafen.tidalcommission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartafen.tidalcommission.network.TidalNetwork;
import com.gartafen.tidalcommission.registry.ModItems;
import example.ExampleHost;
import java.io.File;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S-A1, S-A2, S-E6: the mod boots in the example host as FML and the game would start it. */
class BootTest {
	private static ExampleHost host;

	@BeforeAll
	static void boot() {
		// All three methods share this one host, so state from one can carry into the next.
		host = TestHosts.boot();
	}

	@Test
	void registersTheFourItemsAndTheCreativeTab() {
		for (String id : List.of("commission_board", "commission_codex", "dispatch_token", "guarantee_voucher")) {
			assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath(TidalCommissionMod.MODID, id)), id);
		}
		List<Item> tabItems = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath(TidalCommissionMod.MODID, "tidalcommission"))
				.getDisplayItems().stream().map(ItemStack::getItem).toList();
		// assertEquals on lists also checks the order in which the tab shows the items.
		assertEquals(List.of(ModItems.COMMISSION_BOARD.get(), ModItems.COMMISSION_CODEX.get(), ModItems.DISPATCH_TOKEN.get(), ModItems.GUARANTEE_VOUCHER.get()), tabItems);
	}

	@Test
	void registersCommandsAndEveryPayloadHandler() throws Exception {
		var source = host.player.createCommandSourceStack();
		assertTrue(host.server.getCommands().getDispatcher().canParse("tc reload", source));
		assertTrue(host.clientCommands.canParse("tc config", source));

		// This reads the package as a directory on disk, so it needs the classes to be unpacked
		// files rather than a jar.
		File[] classes = new File(TidalNetwork.class.getResource("").toURI()).listFiles((dir, name) -> name.endsWith("Payload.class"));
		// This count has to change whenever a class named with the Payload suffix is added or
		// removed.
		assertEquals(35, classes.length);
		for (File file : classes) {
			Class<?> payload = Class.forName(TidalNetwork.class.getPackageName() + "." + file.getName().replace(".class", ""));
			// Each payload class must expose a public static TYPE field; the reflective get fails
			// if it does not.
			var type = (CustomPacketPayload.Type<?>) payload.getField("TYPE").get(null);
			assertTrue(NetworkRegistry.isRegistered(type), payload.getSimpleName());
		}
	}

	@Test
	void firstLoginGivesACommissionBoard() {
		var inventory = host.player.getInventory();
		assertTrue(IntStream.range(0, inventory.getContainerSize()).anyMatch(slot -> inventory.getItem(slot).is(ModItems.COMMISSION_BOARD.get())));
		// The flag stored in the player's persistent data marks that the starter board was given.
		assertTrue(host.player.getPersistentData().getBoolean("tidalcommission.starter_board_given"));
	}
}
