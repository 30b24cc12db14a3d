// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a player's 41 slots (36 main, 4 armor, offhand).
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class Inventory {
	public static final int INVENTORY_SIZE = 36;
	public static final int SLOT_OFFHAND = 40;

	public final Player player;
	/** The selected hotbar slot, 0..8. */
	public int selected;
	private final ItemStack[] slots = new ItemStack[41];
	private int timesChanged;

	public Inventory(Player player) {
		this.player = player;
		clearContent();
	}

	public int getContainerSize() {
		return slots.length;
	}

	public ItemStack getItem(int slot) {
		return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY;
	}

	public void setItem(int slot, ItemStack stack) {
		slots[slot] = stack;
	}

	public ItemStack getSelected() {
		return selected >= 0 && selected < 9 ? slots[selected] : ItemStack.EMPTY;
	}

	/**
	 * Tops up stacks of the same item and components (selected slot, offhand, then the main 36)
	 * and fills empty main slots; the stack given shrinks by what went in. False, with the rest
	 * left in the stack, when it did not all fit.
	 */
	public boolean add(ItemStack stack) {
		if (stack.isEmpty()) {
			return false;
		}
		int[] order = new int[INVENTORY_SIZE + 2];
		order[0] = selected;
		order[1] = SLOT_OFFHAND;
		for (int i = 0; i < INVENTORY_SIZE; i++) {
			order[i + 2] = i;
		}
		for (int slot : order) {
			ItemStack present = slots[slot];
			if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) {
				int moved = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
				if (moved > 0) {
					present.grow(moved);
					stack.shrink(moved);
				}
			}
			if (stack.isEmpty()) {
				return true;
			}
		}
		for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
			if (slots[slot].isEmpty()) {
				slots[slot] = stack.split(stack.getMaxStackSize());
			}
		}
		return stack.isEmpty();
	}

	public void setChanged() {
		timesChanged++;
	}

	public int getTimesChanged() {
		return timesChanged;
	}

	public void clearContent() {
		Arrays.fill(slots, ItemStack.EMPTY);
	}
}
