// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a mod's list of entries, registered when RegisterEvent comes.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/**
 * Unlike NeoForge's DeferredRegister, this one looks its registry up when created rather than when
 * RegisterEvent comes, and still accepts entries after that event has run, where NeoForge throws
 * an IllegalStateException.
 */
public class DeferredRegister<T> {
	private final Registry<T> registry;
	private final String namespace;
	private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
	private boolean listening;

	private DeferredRegister(Registry<T> registry, String namespace) {
		this.registry = registry;
		this.namespace = namespace;
	}

	public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
		return new DeferredRegister<>(registry, namespace);
	}

	public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
		return new DeferredRegister<>(BuiltInRegistries.registry(key), namespace);
	}

	/** The entry namespace:name; its supplier runs when the registry's RegisterEvent is posted. */
	public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
		if (entries.keySet().stream().anyMatch(holder -> holder.getId().equals(id))) {
			throw new IllegalArgumentException("Duplicate registration " + id);
		}
		DeferredHolder<T, I> holder = new DeferredHolder<>(id);
		entries.put(holder, supplier);
		return holder;
	}

	/** Listens on the mod bus for RegisterEvent (once). */
	public void register(IEventBus bus) {
		if (listening) {
			throw new IllegalStateException("DeferredRegister for " + namespace + " is already on a bus");
		}
		listening = true;
		bus.addListener(RegisterEvent.class, this::onRegister);
	}

	private void onRegister(RegisterEvent event) {
		if (event.getRegistry() != registry) {
			return;
		}
		entries.forEach(this::registerEntry);
	}

	@SuppressWarnings("unchecked")
	private <I extends T> void registerEntry(DeferredHolder<T, I> holder, Supplier<? extends T> supplier) {
		I value = (I) supplier.get();
		Registry.register(registry, holder.getId(), value);
		holder.bind(value);
	}
}
