// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): marks a widget the narrator can read (no narration here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
