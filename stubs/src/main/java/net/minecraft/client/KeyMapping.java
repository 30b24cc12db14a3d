// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a named key binding that counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
	private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

	private final String name;
	private final int keyCode;
	private final String category;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
		this.name = name;
		this.keyCode = keyCode;
		this.category = category;
		ALL.put(name, this);
	}

	/** True once for every press counted by click(). */
	public boolean consumeClick() {
		if (clickCount == 0) {
			return false;
		}
		clickCount--;
		return true;
	}

	public boolean matches(int keyCode, int scanCode) {
		return keyCode == this.keyCode;
	}

	/** Stand-in: one press of the bound key while the game takes key presses. */
	public void click() {
		clickCount++;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	/** Stand-in: the bound key code (GLFW). */
	public int keyCode() {
		return keyCode;
	}

	/** Stand-in: the mapping created with this name (the latest one), or null. */
	public static KeyMapping byName(String name) {
		return ALL.get(name);
	}

	/** Stand-in: every mapping created, by name. */
	public static Collection<KeyMapping> all() {
		return Collections.unmodifiableCollection(ALL.values());
	}
}
