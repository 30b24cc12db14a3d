// Stand-in for the host (Curios API): a found curio: its slot index and stack.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(int index, ItemStack stack) {
}
