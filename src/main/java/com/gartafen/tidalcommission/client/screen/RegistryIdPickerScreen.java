/*
 * Searchable, paged picker for one registry id matching a target kind; the chosen id goes to the
 * caller's consumer before the parent screen is restored. The constructor collects and sorts all
 * candidate entries once. `init` filters them by the stored query and builds up to nine entry
 * buttons for the current page, plus search, paging and return buttons. The search button is the
 * only thing that applies typed text: it stores the trimmed text, resets the page and rebuilds.
 * `render` draws the panel in a 560x360 design space scaled like the buttons and recomputes the
 * filtered list for the page label.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.api.objective.CommissionObjectiveType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;

final class RegistryIdPickerScreen extends Screen {
    private static final int DESIGN_W = 560;
    private static final int DESIGN_H = 360;
    private static final int MARGIN = 14;
    private static final int ROWS = 9;
    private final Screen parent;
    private final CommissionObjectiveType.TargetKind targetKind;
    /**
     * Receives the chosen entry's id: a plain id, an item tag id without '#', or a biome tag id
     * with '#'.
     */
    private final Consumer<String> selection;
    private final List<Entry> entries;
    /**
     * Kept as a field because `rebuildWidgets` recreates the search box; `init` restores the box
     * text from it.
     */
    private String query = "";
    private int page;
    private float layoutScale = 1.0F;
    private int originX;
    private int originY;
    private EditBox searchBox;

    RegistryIdPickerScreen(Screen parent, CommissionObjectiveType.TargetKind targetKind, Consumer<String> selection) {
        super(Component.translatable("screen.tidalcommission.editor.target_picker"));
        this.parent = parent;
        this.targetKind = targetKind;
        this.selection = selection;
        // The entry list is fixed at construction and is not refreshed while the screen stays
        // open.
        this.entries = collectEntries(targetKind);
    }

    @Override
    protected void init() {
        computeLayout();
        searchBox = new EditBox(font, sx(MARGIN * 2), sy(48), sw(386), sh(20), Component.translatable("screen.tidalcommission.editor.search"));
        searchBox.setMaxLength(100);
        searchBox.setValue(query);
        addRenderableWidget(searchBox);
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.search"), button -> {
            // Filtering changes only when this button is pressed, not while typing; the page
            // resets because the old page may not exist in the new results.
            query = searchBox.getValue().trim();
            page = 0;
            rebuildWidgets();
        }).bounds(sx(424), sy(48), sw(108), sh(20)).build());
        List<Entry> filtered = filteredEntries();
        int start = page * ROWS;
        // Stops after nine buttons or at the end of the filtered list, whichever comes first.
        for (int i = 0; i < ROWS && start + i < filtered.size(); i++) {
            Entry entry = filtered.get(start + i);
            addRenderableWidget(Button.builder(Component.literal(entry.label()), button -> {
                // The consumer runs before the parent is restored, so it can update the parent
                // while this screen is still current.
                selection.accept(entry.id());
                Minecraft.getInstance().setScreen(parent);
            }).bounds(sx(28), sy(78 + i * 26), sw(504), sh(21)).build());
        }
        int pages = pageCount(filtered.size());
        Button previous = Button.builder(Component.translatable("screen.tidalcommission.editor.previous"), button -> {
            page = Math.max(0, page - 1);
            rebuildWidgets();
        }).bounds(sx(28), sy(328), sw(86), sh(22)).build();
        previous.active = page > 0;
        addRenderableWidget(previous);
        Button next = Button.builder(Component.translatable("screen.tidalcommission.editor.next"), button -> {
            // `pages` is captured from this `init`'s filter, which matches the current query
            // because the query changes only through a rebuild.
            page = Math.min(pages - 1, page + 1);
            rebuildWidgets();
        }).bounds(sx(124), sy(328), sw(86), sh(22)).build();
        next.active = page + 1 < pages;
        addRenderableWidget(next);
        addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.return"), button -> Minecraft.getInstance().setScreen(parent))
                .bounds(sx(446), sy(328), sw(86), sh(22)).build());
    }

    private List<Entry> filteredEntries() {
        // Search text is stored lowercased, so this is a case-insensitive substring match; "oak"
        // matches an entry whose search text contains "oak planks minecraft:oak_planks", and a
        // blank query keeps everything.
        String needle = query.toLowerCase(Locale.ROOT);
        return entries.stream().filter(entry -> needle.isBlank() || entry.searchText().contains(needle)).toList();
    }

    private int pageCount(int size) {
        // Same ceiling division as the labels: 0 entries gives 1 page and 10 entries gives 2.
        return Math.max(1, (size + ROWS - 1) / ROWS);
    }

    /**
     * Builds one entry per registry element or tag for the kind. Other kinds, and biomes with no
     * loaded level, produce an empty list.
     */
    private static List<Entry> collectEntries(CommissionObjectiveType.TargetKind kind) {
        List<Entry> result = new ArrayList<>();
        if (kind == CommissionObjectiveType.TargetKind.ITEM) {
            for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
                String name = stack.getHoverName().getString();
                // The label shows the display name and the id's path, while the search text holds
                // the name and the full namespaced id.
                result.add(new Entry(id.toString(), name + " / " + shortId(id), (name + " " + id).toLowerCase(Locale.ROOT)));
            }
        } else if (kind == CommissionObjectiveType.TargetKind.ITEM_TAG) {
            // Only the label gets a '#'; the id passed to the consumer is the bare tag location.
            BuiltInRegistries.ITEM.getTagNames().forEach(tag -> {
                String id = tag.location().toString();
                result.add(new Entry(id, "#" + id, id.toLowerCase(Locale.ROOT)));
            });
        } else if (kind == CommissionObjectiveType.TargetKind.ENTITY) {
            for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
                String name = BuiltInRegistries.ENTITY_TYPE.get(id).getDescription().getString();
                result.add(new Entry(id.toString(), name + " / " + shortId(id), (name + " " + id).toLowerCase(Locale.ROOT)));
            }
        } else if (kind == CommissionObjectiveType.TargetKind.BIOME && Minecraft.getInstance().level != null) {
            // Biomes are data-driven, so they come from the connected level's registries
            Registry<Biome> registry = Minecraft.getInstance().level.registryAccess().registryOrThrow(Registries.BIOME);
            for (ResourceLocation id : registry.keySet()) {
                result.add(new Entry(id.toString(), id.toString(), id.toString().toLowerCase(Locale.ROOT)));
            }
            registry.getTagNames().forEach(tag -> {
                // Unlike item tags, the '#' is part of the id itself, so the consumer can tell
                // biome tags from biomes.
                String id = "#" + tag.location();
                result.add(new Entry(id, id, id.toLowerCase(Locale.ROOT)));
            });
        }
        // Entries are ordered by label ignoring case and returned as an unmodifiable list.
        result.sort(Comparator.comparing(Entry::label, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }

    private static String shortId(ResourceLocation id) {
        // Drops the namespace: minecraft:stone becomes "stone".
        return id.getPath();
    }

    private void computeLayout() {
        // The 14-pixel margin is taken from both sides; clamping to 1 keeps the ratios positive on
        // a degenerate window. A 640x360 screen gives min(612/560, 332/360) ≈ 0.922.
        float availableWidth = Math.max(1, width - MARGIN * 2);
        float availableHeight = Math.max(1, height - MARGIN * 2);
        layoutScale = Math.max(0.1F, Math.min(availableWidth / DESIGN_W, availableHeight / DESIGN_H));
        originX = (width - Math.round(DESIGN_W * layoutScale)) / 2;
        originY = (height - Math.round(DESIGN_H * layoutScale)) / 2;
    }

    private int sx(int x) {
        return originX + Math.round(x * layoutScale);
    }

    private int sy(int y) {
        return originY + Math.round(y * layoutScale);
    }

    private int sw(int width) {
        return Math.max(1, Math.round(width * layoutScale));
    }

    private int sh(int height) {
        return Math.max(1, Math.round(height * layoutScale));
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xCC000000);
        graphics.pose().pushPose();
        graphics.pose().translate(originX, originY, 0.0F);
        graphics.pose().scale(layoutScale, layoutScale, 1.0F);
        graphics.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7);
        graphics.fill(4, 4, DESIGN_W - 4, DESIGN_H - 4, 0xFFB79363);
        graphics.fill(10, 10, DESIGN_W - 10, DESIGN_H - 10, 0xFFE8D7B2);
        graphics.drawString(font, title, MARGIN * 2, 24, 0xFF2D2117, false);
        // Filtered again every frame only to size the page label, which matches the buttons
        // because both use the same query.
        List<Entry> filtered = filteredEntries();
        graphics.drawString(font, Component.translatable("screen.tidalcommission.editor.page", page + 1, pageCount(filtered.size())), 232, 334, 0xFF6A5440, false);
        graphics.pose().popPose();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private record Entry(String id, String label, String searchText) {
    }
}
