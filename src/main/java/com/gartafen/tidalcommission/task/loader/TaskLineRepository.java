/*
 * Keeps task lines as JSON files under the config directory and serves them from an immutable
 * cache that reload rebuilds in sorted path order. Every public method is synchronized on the
 * class and calls reload on first use, while save and delete write to disk and then reload so the
 * cache follows the files. Before each load, ensureDefault seeds one bundled line a single time,
 * recorded by a marker file. Editor saves check the id, title, icon, task existence and duplicate
 * ids, and keep target paths inside the config root.
 */
package com.gartafen.tidalcommission.task.loader;

import com.gartafen.tidalcommission.TidalCommissionMod;
import com.gartafen.tidalcommission.task.model.TaskLineDefinition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

public final class TaskLineRepository {
	private static final Gson GSON = new GsonBuilder().create();
	private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path CONFIG_ROOT = FMLPaths.CONFIGDIR.get()
			.resolve("tidalcommission")
			.resolve("task_lines");
	/**
	 * Once the marker exists, seeding is skipped, so deleting the default line later does not
	 * bring it back.
	 */
	private static final Path DEFAULT_MARKER = CONFIG_ROOT.resolve(".defaults_initialized");
	private static final String DEFAULT_RESOURCE = "data/tidalcommission/tidal_commission_task_lines/shipyard_launch.json";
	/**
	 * Each StoredLine pairs a definition with its path relative to the root, and that path is the
	 * key the editor sends back for edits and deletes.
	 */
	private static List<StoredLine> cached = List.of();
	/**
	 * Set even when loading failed, so the lazy reload in the public methods runs only once.
	 */
	private static boolean loaded;

	private TaskLineRepository() {
	}

	public static synchronized void reload() {
		ensureDefault();
		List<StoredLine> loadedLines = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		if (Files.exists(CONFIG_ROOT)) {
			try (Stream<Path> paths = Files.walk(CONFIG_ROOT)) {
				// The full path list is collected before any file is parsed, so a walk failure
				// leaves the cache empty. Sorting means that when two files share an id, the
				// lexicographically first path wins and later ones are skipped.
				for (Path path : paths.filter(candidate -> candidate.toString().endsWith(".json")).sorted().toList()) {
					try {
						JsonObject root = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), JsonObject.class);
						TaskLineDefinition definition = parse(root);
						if (definition == null || !ids.add(definition.id())) {
							TidalCommissionMod.LOGGER.warn("[tidalcommission] skipped invalid or duplicate task line {}", path);
							continue;
						}
						// For example CONFIG_ROOT/default/shipyard_launch.json is stored as
						// "default/shipyard_launch.json"; backslashes become slashes so Windows
						// paths take the same form.
						loadedLines.add(new StoredLine(definition, CONFIG_ROOT.normalize().relativize(path.normalize()).toString().replace('\\', '/')));
					} catch (Exception exception) {
						TidalCommissionMod.LOGGER.warn("[tidalcommission] failed to parse task line {}: {}", path, exception.getMessage());
					}
				}
			} catch (IOException | UncheckedIOException exception) {
				TidalCommissionMod.LOGGER.warn("[tidalcommission] failed to load task lines: {}", exception.getMessage());
			}
		}
		cached = List.copyOf(loadedLines);
		loaded = true;
		TidalCommissionMod.LOGGER.info("[tidalcommission] task line repo reloaded: {} lines", cached.size());
	}

	public static synchronized List<TaskLineDefinition> all() {
		if (!loaded) {
			reload();
		}
		return cached.stream().map(StoredLine::definition).toList();
	}

	public static synchronized ListTag editorTags() {
		if (!loaded) {
			reload();
		}
		ListTag tags = new ListTag();
		for (StoredLine stored : cached) {
			CompoundTag tag = toTag(stored.definition());
			tag.putString("file", stored.file());
			tags.add(tag);
		}
		return tags;
	}

	public static synchronized SaveResult save(CompoundTag data) {
		if (!loaded) {
			reload();
		}
		boolean creating = data.getBoolean("creating");
		String editFile = data.getString("editFile").trim();
		// The id is lower-cased and given the mod namespace when it has none, so "Harbor_Run"
		// becomes "tidalcommission:harbor_run".
		String rawId = data.getString("id").trim().toLowerCase(Locale.ROOT);
		if (!rawId.contains(":")) {
			rawId = "tidalcommission:" + rawId;
		}
		ResourceLocation id = ResourceLocation.tryParse(rawId);
		String title = data.getString("title").trim();
		String description = data.getString("description").trim();
		String icon = data.getString("icon").trim();
		ResourceLocation iconId = ResourceLocation.tryParse(icon);
		List<String> tasks = readStrings(data.getList("tasks", Tag.TAG_STRING));
		if (id == null || title.isBlank() || iconId == null || tasks.isEmpty()) {
			return new SaveResult(false, "command.tidalcommission.task_line_save_invalid", "");
		}
		// Every task id must already exist in TaskDefinitionRepository; the first unknown one is
		// returned as the detail.
		for (String taskId : tasks) {
			if (TaskDefinitionRepository.byId(taskId) == null) {
				return new SaveResult(false, "command.tidalcommission.task_line_save_missing_task", taskId);
			}
		}
		if (!creating && resolve(editFile) == null) {
			return new SaveResult(false, "command.tidalcommission.task_line_save_failed", "invalid file");
		}
		// A new line may not reuse any cached id, and an edited line may keep its id only in the
		// same file it came from.
		for (StoredLine stored : cached) {
			if (stored.definition().id().equals(id.toString()) && (creating || !stored.file().equals(editFile))) {
				return new SaveResult(false, "command.tidalcommission.task_line_save_duplicate", id.toString());
			}
		}
		TaskLineDefinition definition = new TaskLineDefinition(id.toString(), title, description, iconId.toString(), tasks);
		// New lines go under editor/ with a name derived from the id, and edits overwrite the file
		// being edited.
		Path target = creating
				? CONFIG_ROOT.resolve("editor").resolve(fileNameFor(id)).normalize()
				: resolve(editFile);
		if (target == null || !target.startsWith(CONFIG_ROOT.normalize())) {
			return new SaveResult(false, "command.tidalcommission.task_line_save_failed", "invalid file");
		}
		// A file already at the derived path blocks creation even when no cached line has that id,
		// for example a file that failed to parse.
		if (creating && Files.exists(target)) {
			return new SaveResult(false, "command.tidalcommission.task_line_save_duplicate", definition.id());
		}
		try {
			Files.createDirectories(target.getParent());
			Files.writeString(target, PRETTY_GSON.toJson(toJson(definition)), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			reload();
			return new SaveResult(true, "command.tidalcommission.task_line_saved", definition.title());
		} catch (IOException exception) {
			return new SaveResult(false, "command.tidalcommission.task_line_save_failed", exception.getMessage());
		}
	}

	/**
	 * fileName is the relative path as reported by editorTags. A missing file is reported as "not
	 * found" and leaves the cache unchanged.
	 */
	public static synchronized SaveResult delete(String fileName) {
		if (!loaded) {
			reload();
		}
		Path target = resolve(fileName);
		if (target == null) {
			return new SaveResult(false, "command.tidalcommission.task_line_delete_failed", "invalid file");
		}
		try {
			if (!Files.deleteIfExists(target)) {
				return new SaveResult(false, "command.tidalcommission.task_line_delete_failed", "not found");
			}
			reload();
			return new SaveResult(true, "command.tidalcommission.task_line_deleted", fileName);
		} catch (IOException exception) {
			return new SaveResult(false, "command.tidalcommission.task_line_delete_failed", exception.getMessage());
		}
	}

	/**
	 * The id and icon must parse as resource locations and the title must be non-blank; the
	 * description may be empty. Tasks keep non-blank primitive entries in order, without
	 * de-duplication and without the existence check that save applies, so a loaded line can have
	 * no tasks.
	 */
	static TaskLineDefinition parse(JsonObject root) {
		if (root == null) {
			return null;
		}
		String id = string(root, "id");
		String title = string(root, "title");
		String description = string(root, "description");
		String icon = string(root, "icon");
		ResourceLocation parsedId = ResourceLocation.tryParse(id);
		ResourceLocation parsedIcon = ResourceLocation.tryParse(icon);
		if (parsedId == null || title.isBlank() || parsedIcon == null) {
			return null;
		}
		List<String> tasks = new ArrayList<>();
		JsonElement taskElement = root.get("tasks");
		if (taskElement != null && taskElement.isJsonArray()) {
			for (JsonElement element : taskElement.getAsJsonArray()) {
				if (element.isJsonPrimitive() && !element.getAsString().isBlank()) {
					tasks.add(element.getAsString());
				}
			}
		}
		return new TaskLineDefinition(parsedId.toString(), title, description, parsedIcon.toString(), tasks);
	}

	private static JsonObject toJson(TaskLineDefinition definition) {
		JsonObject root = new JsonObject();
		root.addProperty("id", definition.id());
		root.addProperty("title", definition.title());
		root.addProperty("description", definition.description());
		root.addProperty("icon", definition.icon());
		JsonArray tasks = new JsonArray();
		for (String taskId : definition.taskIds()) {
			tasks.add(taskId);
		}
		root.add("tasks", tasks);
		return root;
	}

	/**
	 * Carries the same fields as the JSON form; editorTags adds the "file" key on top.
	 */
	public static CompoundTag toTag(TaskLineDefinition definition) {
		CompoundTag tag = new CompoundTag();
		tag.putString("id", definition.id());
		tag.putString("title", definition.title());
		tag.putString("description", definition.description());
		tag.putString("icon", definition.icon());
		ListTag tasks = new ListTag();
		for (String taskId : definition.taskIds()) {
			tasks.add(StringTag.valueOf(taskId));
		}
		tag.put("tasks", tasks);
		return tag;
	}

	/**
	 * Trims each entry, drops blanks and keeps first occurrences, so ["a", " a", "", "b"] becomes
	 * ["a", "b"].
	 */
	private static List<String> readStrings(ListTag tag) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < tag.size(); i++) {
			String value = tag.getString(i).trim();
			if (!value.isBlank() && !result.contains(value)) {
				result.add(value);
			}
		}
		return List.copyOf(result);
	}

	private static String string(JsonObject root, String key) {
		// A missing or non-primitive key reads as "", which the blank and parse checks in parse
		// then reject where it matters.
		return root.has(key) && root.get(key).isJsonPrimitive() ? root.get(key).getAsString().trim() : "";
	}

	/**
	 * For example tidalcommission:ships/harbor becomes "tidalcommission_ships_harbor.json", since
	 * every character outside a-z, 0-9, '_', '.' and '-' turns into '_'.
	 */
	private static String fileNameFor(ResourceLocation id) {
		return (id.getNamespace() + "_" + id.getPath()).replaceAll("[^a-z0-9_.-]", "_") + ".json";
	}

	private static Path resolve(String fileName) {
		if (fileName == null || fileName.isBlank()) {
			return null;
		}
		Path target = CONFIG_ROOT.resolve(fileName).normalize();
		// Rejects names that normalize outside the root, such as "../other.json", and names not
		// ending in .json.
		return target.startsWith(CONFIG_ROOT.normalize()) && target.toString().endsWith(".json") ? target : null;
	}

	/**
	 * If any JSON file already exists, only the marker is written. Otherwise the bundled line is
	 * copied pretty-printed into default/. A missing bundled resource returns without writing the
	 * marker, so the next reload tries again.
	 */
	private static void ensureDefault() {
		try {
			Files.createDirectories(CONFIG_ROOT);
			if (Files.exists(DEFAULT_MARKER)) {
				return;
			}
			try (Stream<Path> paths = Files.walk(CONFIG_ROOT)) {
				if (paths.anyMatch(path -> path.toString().endsWith(".json"))) {
					Files.writeString(DEFAULT_MARKER, "", StandardCharsets.UTF_8, StandardOpenOption.CREATE);
					return;
				}
			}
			try (InputStream stream = TaskLineRepository.class.getClassLoader().getResourceAsStream(DEFAULT_RESOURCE)) {
				if (stream == null) {
					return;
				}
				JsonObject root = GSON.fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), JsonObject.class);
				Path target = CONFIG_ROOT.resolve("default").resolve("shipyard_launch.json");
				Files.createDirectories(target.getParent());
				Files.writeString(target, PRETTY_GSON.toJson(root), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
				Files.writeString(DEFAULT_MARKER, "", StandardCharsets.UTF_8, StandardOpenOption.CREATE);
			}
		} catch (IOException | UncheckedIOException exception) {
			TidalCommissionMod.LOGGER.warn("[tidalcommission] failed to prepare default task line: {}", exception.getMessage());
		}
	}

	/**
	 * messageKey is a translation key, and detail holds its argument: a task id, a title, a file
	 * name or an error message.
	 */
	public record SaveResult(boolean success, String messageKey, String detail) {
	}

	private record StoredLine(TaskLineDefinition definition, String file) {
	}
}
