/*
 * Shows a read-only map of task prerequisite chains parsed from a CompoundTag. On the left is a
 * searchable, paged task list; beside it, for the selected task, are its prerequisites, the task
 * itself and the tasks that list it as a prerequisite, joined by elbow lines. The constructor
 * parses the tag once into entries, byId and editableFiles. Each selection, search or page change
 * calls rebuildWidgets, which reruns init against the current selectedId, query and page. Widgets
 * and drawing share one fixed 760 by 430 design space, which init maps to the screen through scale
 * and origin.
 */
package com.gartafen.tidalcommission.client.screen;

import com.gartafen.tidalcommission.client.ClientHooks;
import com.gartafen.tidalcommission.task.model.TaskPrerequisiteRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

final class TaskLineOverviewScreen extends Screen {
	/**
	 * Design-space size; every coordinate used by init and renderLogical is in these units before
	 * scaling.
	 */
	private static final int DESIGN_W = 760;
	private static final int DESIGN_H = 430;
	/**
	 * Task buttons per page, and the divisor used by pages().
	 */
	private static final int LIST_ROWS = 7;
	/**
	 * At most this many prerequisite or follow-up rows are shown; the rest are reported as a
	 * "more" count.
	 */
	private static final int RELATION_ROWS = 6;
	private static final int TEXT = 0xFF2D2117;
	private static final int MUTED = 0xFF6A5440;
	private static final int ERROR = 0xFF9A3328;

	private final Screen parent;
	private final List<TaskEntry> entries = new ArrayList<>();
	/**
	 * A repeated catalog id overwrites the earlier mapping here, while entries keeps both.
	 */
	private final Map<String, TaskEntry> byId = new LinkedHashMap<>();
	/**
	 * Filled only from the "tasks" list; whether a key is present decides if the Edit button is
	 * active.
	 */
	private final Map<String, String> editableFiles = new LinkedHashMap<>();
	/**
	 * Either "" or an id that may be absent from byId, in which case render shows the empty
	 * message.
	 */
	private String selectedId = "";
	private String query = "";
	private int page;
	private float scale = 1.0F;
	private int originX;
	private int originY;
	/**
	 * Cached by init so render can show the page count of the current filter.
	 */
	private List<TaskEntry> visibleEntries = List.of();

	TaskLineOverviewScreen(Screen parent, CompoundTag data) {
		this(parent, data, "");
	}

	TaskLineOverviewScreen(Screen parent, CompoundTag data, String initialTaskId) {
		super(Component.translatable("screen.tidalcommission.editor.task_line_title"));
		this.parent = parent;
		// A null tag is read as an empty one, so the screen opens with no entries.
		readData(data == null ? new CompoundTag() : data);
		// Overrides the default picked by readData only when the id exists in the catalog.
		if (initialTaskId != null && byId.containsKey(initialTaskId)) selectedId = initialTaskId;
	}

	private void readData(CompoundTag data) {
		ListTag taskTags = data.getList("tasks", Tag.TAG_COMPOUND);
		for (int i = 0; i < taskTags.size(); i++) {
			CompoundTag tag = taskTags.getCompound(i);
			// Tasks with a blank id are skipped.
			if (!tag.getString("id").isBlank()) editableFiles.put(tag.getString("id"), tag.getString("file"));
		}
		ListTag catalog = data.getList("prerequisiteCatalog", Tag.TAG_COMPOUND);
		for (int i = 0; i < catalog.size(); i++) {
			CompoundTag tag = catalog.getCompound(i);
			ListTag prerequisiteTags = tag.getList("prerequisites", Tag.TAG_STRING);
			List<String> prerequisites = new ArrayList<>();
			for (int index = 0; index < prerequisiteTags.size(); index++) {
				String id = prerequisiteTags.getString(index);
				// Blank prerequisite ids are dropped.
				if (!id.isBlank()) prerequisites.add(id);
			}
			TaskEntry entry = new TaskEntry(tag.getString("id"), tag.getString("brief"), tag.getString("source"),
					tag.getInt("tier"), tag.getString("unlockMode"), List.copyOf(prerequisites));
			entries.add(entry);
			byId.put(entry.id(), entry);
		}
		// The default is the first task with at least one prerequisite, else the first task, else
		// "". For example, catalog [a (none), b (needs a)] selects b.
		selectedId = entries.stream().filter(entry -> !entry.prerequisites().isEmpty()).map(TaskEntry::id).findFirst()
				.orElse(entries.isEmpty() ? "" : entries.getFirst().id());
	}

	@Override
	protected void init() {
		// Must run before any sx/sy/sw/sh call, because widget bounds depend on the scale and
		// origin for the current width and height.
		computeLayout();
		EditBox search = new EditBox(font, sx(28), sy(48), sw(150), sh(20),
				Component.translatable("screen.tidalcommission.editor.prerequisite_search"));
		search.setMaxLength(180);
		search.setValue(query);
		search.setHint(Component.translatable("screen.tidalcommission.editor.task_line_search"));
		// Typing only stores the text; the list is refiltered on the next rebuild, such as
		// pressing Search or selecting a task.
		search.setResponder(value -> query = value);
		addRenderableWidget(search);
		addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.editor.search"), button -> {
			// Restart at the first page so a narrower result is not hidden past its end.
			page = 0;
			rebuildWidgets();
		}).bounds(sx(184), sy(48), sw(56), sh(20)).build());

		visibleEntries = filteredEntries();
		// Clamp after filtering. For example, page 2 of 15 entries, filtered to 5, has 1 page, so
		// page becomes 0.
		page = Math.min(page, pages(visibleEntries.size()) - 1);
		int start = page * LIST_ROWS;
		for (int i = start; i < Math.min(visibleEntries.size(), start + LIST_ROWS); i++) {
			TaskEntry entry = visibleEntries.get(i);
			// Rows sit at design y 94, 130, 166 and so on, 36 apart.
			int y = 94 + (i - start) * 36;
			Button button = Button.builder(Component.literal(clip(entry.brief(), 190)), ignored -> select(entry.id()))
					.bounds(sx(28), sy(y), sw(212), sh(26)).build();
			// The selected task's row is disabled to mark it.
			button.active = !entry.id().equals(selectedId);
			button.setTooltip(Tooltip.create(Component.literal(entry.id())));
			addRenderableWidget(button);
		}

		TaskEntry selected = byId.get(selectedId);
		if (selected != null) addRelationshipButtons(selected);

		Button previous = Button.builder(Component.translatable("screen.tidalcommission.editor.previous"), button -> { page--; rebuildWidgets(); })
				.bounds(sx(28), sy(358), sw(72), sh(20)).build();
		previous.active = page > 0;
		addRenderableWidget(previous);
		Button next = Button.builder(Component.translatable("screen.tidalcommission.editor.next"), button -> { page++; rebuildWidgets(); })
				.bounds(sx(108), sy(358), sw(72), sh(20)).build();
		next.active = page + 1 < pages(visibleEntries.size());
		addRenderableWidget(next);
		// Opens the file mapped to the selection; this runs only when the button is active, that
		// is when a mapping exists.
		Button edit = Button.builder(Component.translatable("screen.tidalcommission.editor.edit_selected"), button -> ClientHooks.editConfigTask(editableFiles.get(selectedId)))
				.bounds(sx(544), sy(394), sw(104), sh(22)).build();
		edit.active = editableFiles.containsKey(selectedId);
		edit.setTooltip(Tooltip.create(Component.translatable(edit.active
				? "screen.tidalcommission.editor.task_line_editable" : "screen.tidalcommission.editor.task_line_builtin")));
		addRenderableWidget(edit);
		addRenderableWidget(Button.builder(Component.translatable("screen.tidalcommission.return"), button -> onClose())
				.bounds(sx(656), sy(394), sw(76), sh(22)).build());
	}

	/**
	 * Builds three columns for the selected task: prerequisite buttons at x 270, a display-only
	 * box for the task at x 426, y 194, and follow-up buttons at x 582. Each column has at most
	 * RELATION_ROWS rows, spaced by relationY.
	 */
	private void addRelationshipButtons(TaskEntry selected) {
		List<String> prerequisites = selected.prerequisites();
		for (int i = 0; i < Math.min(prerequisites.size(), RELATION_ROWS); i++) {
			String id = prerequisites.get(i);
			TaskEntry entry = byId.get(id);
			int y = relationY(i, Math.min(prerequisites.size(), RELATION_ROWS));
			// A prerequisite id absent from the catalog is shown as "! id", disabled, with a
			// missing-prerequisite tooltip.
			Button button = Button.builder(Component.literal(clip(entry == null ? "! " + id : entry.brief(), 122)), ignored -> { if (entry != null) select(entry.id()); })
					.bounds(sx(270), sy(y), sw(136), sh(22)).build();
			button.active = entry != null;
			button.setTooltip(Tooltip.create(entry == null ? Component.translatable("screen.tidalcommission.editor.prerequisite_missing", id) : Component.literal(entry.id())));
			addRenderableWidget(button);
		}
		Button current = Button.builder(Component.literal(clip(selected.brief(), 122)), ignored -> {})
				.bounds(sx(426), sy(194), sw(136), sh(28)).build();
		current.active = false;
		TaskPrerequisiteRules.Issue issue = TaskPrerequisiteRules.validate(selected.id(), selected.prerequisites(), dependencyGraph());
		// A validation issue, if any, replaces the plain id in the tooltip.
		current.setTooltip(Tooltip.create(issue == null ? Component.literal(selected.id()) : Component.translatable(issue.messageKey(), issue.taskId())));
		addRenderableWidget(current);
		List<TaskEntry> children = childrenOf(selected.id());
		for (int i = 0; i < Math.min(children.size(), RELATION_ROWS); i++) {
			TaskEntry entry = children.get(i);
			int y = relationY(i, Math.min(children.size(), RELATION_ROWS));
			Button button = Button.builder(Component.literal(clip(entry.brief(), 122)), ignored -> select(entry.id()))
					.bounds(sx(582), sy(y), sw(150), sh(22)).build();
			button.setTooltip(Tooltip.create(Component.literal(entry.id())));
			addRenderableWidget(button);
		}
	}

	private void select(String id) {
		selectedId = id;
		rebuildWidgets();
	}

	private List<TaskEntry> filteredEntries() {
		String needle = query.trim().toLowerCase(Locale.ROOT);
		// A blank query matches everything; otherwise this is a case-insensitive substring match
		// on id or brief.
		return entries.stream().filter(entry -> needle.isEmpty()
				|| entry.id().toLowerCase(Locale.ROOT).contains(needle)
				|| entry.brief().toLowerCase(Locale.ROOT).contains(needle))
				.toList();
	}

	private List<TaskEntry> childrenOf(String taskId) {
		// Follow-ups come back in catalog order.
		return entries.stream().filter(entry -> entry.prerequisites().contains(taskId)).toList();
	}

	private Map<String, List<String>> dependencyGraph() {
		Map<String, List<String>> graph = new LinkedHashMap<>();
		// A repeated id keeps the prerequisites of its last entry.
		for (TaskEntry entry : entries) graph.put(entry.id(), entry.prerequisites());
		return graph;
	}

	// Spreads the rows vertically around the centre line at y = 208.
	private int relationY(int index, int count) {
		int gap = 38;
		// Integer arithmetic. For count 3: 208 - 2*38/2 = 170, so rows sit at 170, 208 and 246.
		// For count 2 they sit at 189 and 227, and count 1 gives 208.
		return 208 - (Math.max(1, count) - 1) * gap / 2 + index * gap;
	}

	private int pages(int count) {
		// Ceiling division with a floor of one page: 0 or 7 entries give 1 page, 8 give 2.
		return Math.max(1, (count + LIST_ROWS - 1) / LIST_ROWS);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, width, height, 0xCC000000);
		graphics.pose().pushPose();
		graphics.pose().translate(originX, originY, 0.0F);
		graphics.pose().scale(scale, scale, 1.0F);
		// Drawn in design coordinates under the transform. The pose is popped before super.render
		// because the widgets already carry screen-space bounds.
		renderLogical(graphics);
		graphics.pose().popPose();
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	private void renderLogical(GuiGraphics graphics) {
		graphics.fill(0, 0, DESIGN_W, DESIGN_H, 0xFFF1E4C7);
		graphics.fill(4, 4, DESIGN_W - 4, DESIGN_H - 4, 0xFFAD8657);
		graphics.fill(10, 10, DESIGN_W - 10, DESIGN_H - 10, 0xFFE9D8B5);
		graphics.drawString(font, title, 28, 24, TEXT, false);
		graphics.vLine(252, 42, 382, 0xFFB79363);
		graphics.drawString(font, Component.translatable("screen.tidalcommission.editor.task_line_tasks"), 28, 78, MUTED, false);
		graphics.drawCenteredString(font, Component.translatable("screen.tidalcommission.editor.task_line_prerequisites"), 338, 78, MUTED);
		graphics.drawCenteredString(font, Component.translatable("screen.tidalcommission.editor.task_line_current"), 494, 78, MUTED);
		graphics.drawCenteredString(font, Component.translatable("screen.tidalcommission.editor.task_line_followups"), 657, 78, MUTED);
		graphics.drawCenteredString(font, Component.translatable("screen.tidalcommission.editor.page", page + 1, pages(visibleEntries.size())), 134, 384, MUTED);

		TaskEntry selected = byId.get(selectedId);
		if (selected == null) {
			graphics.drawCenteredString(font, Component.translatable("screen.tidalcommission.editor.task_line_empty"), 492, 205, MUTED);
			return;
		}
		List<String> prerequisites = selected.prerequisites();
		for (int i = 0; i < Math.min(prerequisites.size(), RELATION_ROWS); i++) {
			// Adding 11 targets the vertical middle of the 22-high relation buttons.
			int y = relationY(i, Math.min(prerequisites.size(), RELATION_ROWS)) + 11;
			// Runs from the right edge of the prerequisite buttons (270 + 136 = 406) to the
			// current box's left edge at its middle (194 + 28/2 = 208).
			drawElbow(graphics, 406, y, 426, 208, 0xFF9B7A4D);
		}
		List<TaskEntry> children = childrenOf(selected.id());
		for (int i = 0; i < Math.min(children.size(), RELATION_ROWS); i++) {
			int y = relationY(i, Math.min(children.size(), RELATION_ROWS)) + 11;
			// Runs from the current box's right edge (426 + 136 = 562) to the follow-up buttons at
			// 582.
			drawElbow(graphics, 562, 208, 582, y, 0xFF9B7A4D);
		}
		if (prerequisites.size() > RELATION_ROWS) graphics.drawString(font, Component.translatable("screen.tidalcommission.editor.task_line_more", prerequisites.size() - RELATION_ROWS), 296, 344, MUTED, false);
		if (children.size() > RELATION_ROWS) graphics.drawString(font, Component.translatable("screen.tidalcommission.editor.task_line_more", children.size() - RELATION_ROWS), 620, 344, MUTED, false);
		// Validated again each frame against a graph rebuilt from all entries.
		TaskPrerequisiteRules.Issue issue = TaskPrerequisiteRules.validate(selected.id(), selected.prerequisites(), dependencyGraph());
		Component status = issue == null
				? Component.translatable("screen.tidalcommission.editor.task_line_status", selected.id(), selected.source(), selected.tier(), Component.translatable("screen.tidalcommission.unlock_mode." + selected.unlockMode()))
				: Component.translatable(issue.messageKey(), issue.taskId());
		graphics.drawString(font, clip(status.getString(), 456), 270, 366, issue == null ? MUTED : ERROR, false);
	}

	private void drawElbow(GuiGraphics graphics, int fromX, int fromY, int toX, int toY, int color) {
		// Draws a horizontal segment to the midpoint x, a vertical one there, then a horizontal
		// one to the end; min/max makes direction irrelevant.
		int middle = (fromX + toX) / 2;
		graphics.hLine(Math.min(fromX, middle), Math.max(fromX, middle), fromY, color);
		graphics.vLine(middle, Math.min(fromY, toY), Math.max(fromY, toY), color);
		graphics.hLine(Math.min(middle, toX), Math.max(middle, toX), toY, color);
	}

	private String clip(String value, int width) {
		// Null becomes "" and text that fits is returned unchanged. Longer text is cut to width
		// minus the ellipsis, and "..." is appended.
		if (value == null || font.width(value) <= width) return value == null ? "" : value;
		return font.plainSubstrByWidth(value, Math.max(0, width - font.width("..."))) + "...";
	}

	private void computeLayout() {
		// Leaves margins of 28 across and 36 down. The smaller ratio keeps the whole panel
		// visible, with 0.1 as the floor. For 480x270: min(452/760, 234/430) ≈ 0.544, originX =
		// (480 - 413)/2 = 33, originY = (270 - 234)/2 = 18.
		float availableWidth = Math.max(1.0F, width - 28.0F);
		float availableHeight = Math.max(1.0F, height - 36.0F);
		scale = Math.max(0.1F, Math.min(availableWidth / DESIGN_W, availableHeight / DESIGN_H));
		originX = (width - Math.round(DESIGN_W * scale)) / 2;
		originY = (height - Math.round(DESIGN_H * scale)) / 2;
	}

	private int sx(int x) { return originX + Math.round(x * scale); }
	private int sy(int y) { return originY + Math.round(y * scale); }
	/**
	 * Sizes are kept at least 1 so a tiny scale never yields a zero-size widget.
	 */
	private int sw(int value) { return Math.max(1, Math.round(value * scale)); }
	private int sh(int value) { return Math.max(1, Math.round(value * scale)); }

	@Override
	public void onClose() { Minecraft.getInstance().setScreen(parent); }

	/**
	 * Left empty so no default blur or background is drawn; render paints its own translucent
	 * overlay.
	 */
	@Override
	protected void renderBlurredBackground(float partialTick) { }

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

	/**
	 * The game keeps running while this screen is open.
	 */
	@Override
	public boolean isPauseScreen() { return false; }

	/**
	 * One catalog task; prerequisites is an immutable list of non-blank ids.
	 */
	private record TaskEntry(String id, String brief, String source, int tier, String unlockMode, List<String> prerequisites) {
	}
}
