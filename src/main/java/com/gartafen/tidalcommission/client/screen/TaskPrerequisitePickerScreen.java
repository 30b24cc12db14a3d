/*
 * Lets the user toggle which task ids are prerequisites of taskId. Each change is reported at once
 * through the selection callback as an immutable copy, in insertion order. Candidates are the keys
 * of names plus any preselected id not in names, which is shown by its raw id. They can be
 * narrowed by text and by a selected-only switch. Adding an id that TaskPrerequisiteRules rejects
 * against graph is disabled and its id is drawn in red. init computes the scale and the filtered
 * visibleEntries that render then reuses under a matching pose transform.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.task.model.TaskPrerequisiteRules;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class TaskPrerequisitePickerScreen extends Screen {
	private static final int DESIGN_W = 620;
	private static final int DESIGN_H = 400;
	/**
	 * Candidate rows per page, and the divisor used by pages().
	 */
	private static final int ROWS = 6;

	private final Screen parent;
	private final String taskId;
	/**
	 * Copied so putIfAbsent in the constructor does not change the caller's map.
	 */
	private final Map<String, String> names;
	private final Map<String, List<String>> graph;
	/**
	 * Insertion-ordered, so removing and re-adding an id moves it to the end of the reported list.
	 */
	private final LinkedHashSet<String> selected;
	private final Consumer<List<String>> selection;
	private String query = "";
	private boolean selectedOnly;
	private int page;
	private float scale;
	private int originX;
	private int originY;

	TaskPrerequisitePickerScreen(Screen parent, String taskId, Map<String, String> names,
			Map<String, List<String>> graph, List<String> selected, Consumer<List<String>> selection) {
		super(Component.translatable("screen.tidalcommission.editor.prerequisite_title"));
		this.parent = parent;
		this.taskId = taskId;
		this.names = new LinkedHashMap<>(names);
		this.graph = graph;
		this.selected = new LinkedHashSet<>(selected);
		this.selection = selection;
		// Gives preselected ids missing from names a label, so they still appear and can be
		// removed.
		for (String id : selected) this.names.putIfAbsent(id, id);
	}

	@Override
	protected void init() {
		// Uses the smaller fit ratio with 28-unit margins and a 0.1 floor, and centres the panel.
		scale = Math.max(0.1F, Math.min((width - 28.0F) / DESIGN_W, (height - 28.0F) / DESIGN_H));
		originX = (width - Math.round(DESIGN_W * scale)) / 2;
		originY = (height - Math.round(DESIGN_H * scale)) / 2;
		EditBox search = new EditBox(font, sx(28), sy(48), sw(342), sw(20), Component.translatable("screen.tidalcommission.editor.search"));
		search.setMaxLength(180); search.setHint(Component.translatable("screen.tidalcommission.editor.prerequisite_search")); search.setValue(query);
		search.setResponder(value -> query = value);
		addRenderableWidget(search);
		addButton("search", 380, 48, 80, () -> { page = 0; rebuildWidgets(); });
		// The label names the mode a click switches to.
		addButton(selectedOnly ? "prerequisite_all" : "prerequisite_selected", 470, 48, 122, () -> { selectedOnly = !selectedOnly; page = 0; rebuildWidgets(); });
		List<String> entries = filtered();
		visibleEntries = entries;
		// Clamp in case the filter shrank the list below the current page.
		page = Math.min(page, pages(entries.size()) - 1);
		for (int i = 0; i < ROWS && page * ROWS + i < entries.size(); i++) {
			String id = entries.get(page * ROWS + i);
			boolean checked = selected.contains(id);
			// Each candidate is checked on its own, not together with the ids already selected.
			TaskPrerequisiteRules.Issue issue = TaskPrerequisiteRules.validate(taskId, List.of(id), graph);
			Button button = addButton(checked ? "prerequisite_remove" : "prerequisite_add", 500, 87 + i * 38, 92, () -> {
				// remove returns false when the id is absent, in which case it is added, so one
				// click toggles.
				if (!selected.remove(id)) selected.add(id);
				selection.accept(List.copyOf(selected));
				rebuildWidgets();
			});
			// A checked id stays clickable so it can be removed even if it now fails validation.
			button.active = checked || issue == null;
			button.setTooltip(Tooltip.create(issue == null ? Component.literal(id) : Component.translatable(issue.messageKey(), issue.taskId())));
		}
		addButton("previous", 28, 362, 86, () -> { page--; rebuildWidgets(); }).active = page > 0;
		addButton("next", 124, 362, 86, () -> { page++; rebuildWidgets(); }).active = page + 1 < pages(entries.size());
		addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.return"), button -> onClose()).bounds(sx(500), sy(362), sw(92), sw(22)).build());
	}

	private Button addButton(String key, int x, int y, int width, Runnable action) {
		// Keys are prefixed with the editor namespace; the height is a scaled 22.
		return addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor." + key), button -> action.run()).bounds(sx(x), sy(y), sw(width), sw(22)).build());
	}

	private List<String> filtered() {
		String needle = query.trim().toLowerCase(Locale.ROOT);
		// An empty needle matches every id because contains("") is true.
		return names.keySet().stream().filter(id -> !selectedOnly || selected.contains(id))
				.filter(id -> id.toLowerCase(Locale.ROOT).contains(needle) || names.get(id).toLowerCase(Locale.ROOT).contains(needle))
				.toList();
	}

	private int pages(int count) { return Math.max(1, (count + ROWS - 1) / ROWS); }

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, width, height, 0xCC000000);
		graphics.pose().pushPose();
		graphics.pose().translate(originX, originY, 0);
		graphics.pose().scale(scale, scale, 1);
		graphics.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7);
		graphics.fill(4, 4, DESIGN_W - 4, DESIGN_H - 4, 0xFFB79363);
		graphics.fill(10, 10, DESIGN_W - 10, DESIGN_H - 10, 0xFFE8D7B2);
		graphics.drawString(font, title, 28, 24, 0xFF2D2117, false);
		List<String> entries = visibleEntries;
		for (int i = 0; i < ROWS && page * ROWS + i < entries.size(); i++) {
			String id = entries.get(page * ROWS + i);
			// Names are cut to 456 design pixels without an ellipsis.
			graphics.drawString(font, font.plainSubstrByWidth(names.get(id), 456), 28, 86 + i * 38, 0xFF2D2117, false);
			// Uses the same single-id check as the Add button, repeated each frame.
			boolean invalid = TaskPrerequisiteRules.validate(taskId, List.of(id), graph) != null;
			graphics.drawString(font, font.plainSubstrByWidth(id, 456), 28, 99 + i * 38, invalid ? 0xFF9A3328 : 0xFF6A5440, false);
		}
		if (entries.isEmpty()) graphics.drawString(font, Component.translatable("screen.tidalcommission.editor.prerequisite_empty"), 28, 90, 0xFF6A5440, false);
		graphics.drawWordWrap(font, Component.translatable("screen.tidalcommission.editor.prerequisite_help"), 28, 318, 564, 0xFF6A5440);
		graphics.drawString(font, Component.translatable("screen.tidalcommission.editor.page", page + 1, pages(entries.size())), 230, 369, 0xFF6A5440, false);
		graphics.pose().popPose();
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * Empty until the first init stores the filtered list.
	 */
	private List<String> visibleEntries = List.of();
	private int sx(int x) { return originX + Math.round(x * scale); }
	private int sy(int y) { return originY + Math.round(y * scale); }
	private int sw(int value) { return Math.max(1, Math.round(value * scale)); }
	@Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
	@Override protected void renderBlurredBackground(float partialTick) { }
	@Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
	@Override public boolean isPauseScreen() { return false; }
}
