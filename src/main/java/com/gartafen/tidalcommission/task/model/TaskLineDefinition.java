package com.gartafen.tidalcommission.task.model;

import java.util.List;

/**
 * A named, ordered group of task ids shown together. Null strings become "" and the task list is
 * copied into an unmodifiable list.
 */
public record TaskLineDefinition(String id, String title, String description, String icon, List<String> taskIds) {
    public TaskLineDefinition {
        id = id == null ? "" : id;
        title = title == null ? "" : title;
        description = description == null ? "" : description;
        icon = icon == null ? "" : icon;
        taskIds = taskIds == null ? List.of() : List.copyOf(taskIds);
    }
}
