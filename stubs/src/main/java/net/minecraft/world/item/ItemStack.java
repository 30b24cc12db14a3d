// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a count of one item with data components.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack implements DataComponentHolder {
	public static final ItemStack EMPTY = new ItemStack(null, 0);
	/** JSON {"id", "count", "components": {...}} through JsonOps (or RegistryOps over it). */
	public static final Codec<ItemStack> CODEC = ItemStackSerializer.CODEC;

	private final Item item;
	private int count;
	private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

	public ItemStack(ItemLike item) {
		this(item, 1);
	}

	public ItemStack(ItemLike item, int count) {
		this.item = item == null ? null : item.asItem();
		this.count = count;
	}

	public boolean isEmpty() {
		return this == EMPTY || item == null || item == Items.AIR || count <= 0;
	}

	public Item getItem() {
		return isEmpty() ? Items.AIR : item;
	}

	public int getCount() {
		return isEmpty() ? 0 : count;
	}

	public void setCount(int count) {
		if (this != EMPTY) {
			this.count = count;
		}
	}

	public void grow(int amount) {
		setCount(getCount() + amount);
	}

	public void shrink(int amount) {
		grow(-amount);
	}

	public int getMaxStackSize() {
		return getItem().getDefaultMaxStackSize();
	}

	/** Takes up to amount off this stack into a new one. */
	public ItemStack split(int amount) {
		int taken = Math.min(amount, getCount());
		ItemStack part = copyWithCount(taken);
		shrink(taken);
		return part;
	}

	public ItemStack copy() {
		if (isEmpty()) {
			return EMPTY;
		}
		ItemStack copy = new ItemStack(item, count);
		components.forEach((type, value) -> copy.components.put(type, value instanceof JsonElement json ? json.deepCopy() : value));
		return copy;
	}

	public ItemStack copyWithCount(int count) {
		ItemStack copy = copy();
		copy.setCount(count);
		return copy;
	}

	public boolean is(Item item) {
		return getItem() == item;
	}

	public boolean is(TagKey<Item> tag) {
		return getItem().builtInRegistryHolder().is(tag);
	}

	/** The custom_name component when set, otherwise the item's translated name. */
	public Component getHoverName() {
		JsonElement name = get(DataComponents.CUSTOM_NAME);
		return name != null ? Component.literal(ItemStackSerializer.plainText(name)) : getItem().getName(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) {
		return (T) components.get(type);
	}

	/** Sets (or, with null, removes) a component; returns the previous value. */
	@SuppressWarnings("unchecked")
	public <T> T set(DataComponentType<? super T> type, T value) {
		return (T) (value == null ? components.remove(type) : components.put(type, value));
	}

	public DataComponentPatch getComponentsPatch() {
		return new DataComponentPatch(components);
	}

	Map<DataComponentType<?>, Object> components() {
		return components;
	}

	public static boolean isSameItem(ItemStack first, ItemStack second) {
		return first.is(second.getItem());
	}

	public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
		return first.is(second.getItem()) && (first.isEmpty() && second.isEmpty() || first.components.equals(second.components));
	}

	/** NBT {id, count, components}; throws for an empty stack, as the game does. */
	public Tag save(HolderLookup.Provider registries) {
		return save(registries, new CompoundTag());
	}

	/** Writes the stack into the given compound (keys id, count, components). */
	public Tag save(HolderLookup.Provider registries, Tag prefix) {
		if (isEmpty()) {
			throw new IllegalStateException("Cannot encode empty ItemStack");
		}
		return ItemStackSerializer.save(this, (CompoundTag) prefix);
	}

	/** EMPTY for an empty tag, an unknown item or bad components. */
	public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
		return tag.isEmpty() ? EMPTY : ItemStackSerializer.parse(tag).result().orElse(EMPTY);
	}

	@Override
	public String toString() {
		return getCount() + " " + getItem();
	}
}
