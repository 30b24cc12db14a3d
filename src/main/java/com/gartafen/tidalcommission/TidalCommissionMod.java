/*
 * Mod entry point that wires everything in its constructor. Items, creative tabs and network
 * payloads go on the mod bus. Login, clone, death, tick, command and reload hooks go on the game
 * bus, with key mappings, GUI layers, client commands and screen hooks added only on the physical
 * client. Task data loads in two steps: a reload listener on each data reload, then a rebuild of
 * definitions and task lines once server tags are bound.
 */
package com.gartafen.tidalcommission;

import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.client.InventoryCommissionTab;
import com.gartafen.tidalcommission.network.TidalNetwork;
import com.gartafen.tidalcommission.registry.ModCreativeTabs;
import com.gartafen.tidalcommission.registry.ModItems;
import com.gartafen.tidalcommission.server.ServerBoardManager;
import com.gartafen.tidalcommission.server.TidalCommands;
import com.gartafen.tidalcommission.task.loader.TaskDefinitionReloadListener;
import com.gartafen.tidalcommission.task.loader.TaskDefinitionRepository;
import com.gartafen.tidalcommission.task.loader.TaskLineRepository;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.slf4j.Logger;

@Mod(TidalCommissionMod.MODID)
public final class TidalCommissionMod {
	/**
	 * Mod id, also the namespace of the built-in objective type ids.
	 */
	public static final String MODID = "tidalcommission";
	public static final Logger LOGGER = LogUtils.getLogger();

	public TidalCommissionMod(IEventBus modEventBus) {
		ModItems.register(modEventBus);
		ModCreativeTabs.register(modEventBus);

		modEventBus.addListener(TidalNetwork::register);

		NeoForge.EVENT_BUS.addListener(CommonEvents::onPlayerLoggedIn);
		NeoForge.EVENT_BUS.addListener(CommonEvents::onPlayerClone);
		NeoForge.EVENT_BUS.addListener(CommonEvents::onLivingDeath);
		NeoForge.EVENT_BUS.addListener(ServerBoardManager::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(TidalCommands::register);
		NeoForge.EVENT_BUS.addListener(this::onAddReloadListeners);
		NeoForge.EVENT_BUS.addListener(this::onTagsUpdated);

		// Client listeners are registered only when running on the physical client.
		if (FMLEnvironment.dist == Dist.CLIENT) {
			modEventBus.addListener(ClientHooks::onRegisterKeyMappings);
			modEventBus.addListener(ClientHooks::onRegisterGuiLayers);
			NeoForge.EVENT_BUS.addListener(ClientHooks::onRegisterClientCommands);
			NeoForge.EVENT_BUS.addListener(ClientHooks::onClientLogout);
			NeoForge.EVENT_BUS.addListener(ClientHooks::onClientTick);
			NeoForge.EVENT_BUS.addListener(InventoryCommissionTab::onScreenInit);
		}
	}

	/**
	 * Fires on each data load; the listener receives that load's registry access.
	 */
	private void onAddReloadListeners(AddReloadListenerEvent event) {
		event.addListener(new TaskDefinitionReloadListener(event.getRegistryAccess()));
	}

	private void onTagsUpdated(TagsUpdatedEvent event) {
		// Only a server data load rebuilds tasks; tags synced to a client from a server are
		// ignored here.
		if (event.getUpdateCause() != TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
			return;
		}
		// Runs after tags are bound, so definitions that name tags can resolve them; task lines
		// reload afterwards.
		TaskDefinitionRepository.reloadAfterTagsUpdated(event.getRegistryAccess());
		TaskLineRepository.reload();
	}
}
