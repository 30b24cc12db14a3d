// Stand-in for the host (Curios API): equipped curio stacks per entity.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
	private static final Map<LivingEntity, List<ItemStack>> EQUIPPED = new WeakHashMap<>();

	private CuriosApi() {
	}

	/**
	 * This stub gives a handler for every entity, even one without curio slots, where Curios
	 * returns an empty Optional.
	 */
	public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
		List<ItemStack> stacks = EQUIPPED.computeIfAbsent(entity, key -> new ArrayList<>());
		return Optional.of(filter -> {
			List<SlotResult> found = new ArrayList<>();
			for (int i = 0; i < stacks.size(); i++) {
				if (filter.test(stacks.get(i))) {
					found.add(new SlotResult(i, stacks.get(i)));
				}
			}
			return found;
		});
	}

	/** Stand-in: puts the stack in the entity's next curio slot. */
	public static synchronized void equip(LivingEntity entity, ItemStack stack) {
		EQUIPPED.computeIfAbsent(entity, key -> new ArrayList<>()).add(stack);
	}
}
