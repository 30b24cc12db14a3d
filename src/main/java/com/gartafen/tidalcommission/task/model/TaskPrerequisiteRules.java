/*
 * Checks a task's prerequisite list against a graph mapping task ids to their prerequisite ids,
 * reporting the first problem as an Issue that holds a message key and the offending id. It walks
 * the graph depth-first with an explicit stack of frames. Ids on the current path sit in active
 * and fully explored ids in finished.
 */
package com.gartafen.tidalcommission.task.model;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TaskPrerequisiteRules {
    private TaskPrerequisiteRules() {
    }

    public record Issue(String messageKey, String taskId) {
    }

    /**
     * The given prerequisites stand in for taskId instead of any graph entry for it; returns null
     * when every reachable id exists and no cycle is found.
     */
    public static Issue validate(String taskId, List<String> prerequisites, Map<String, List<String>> graph) {
        if (prerequisites.contains(taskId)) {
            return issue("self", taskId);
        }

        Set<String> active = new HashSet<>();
        Set<String> finished = new HashSet<>();
        var stack = new ArrayDeque<Frame>();
        active.add(taskId);
        stack.push(new Frame(taskId, prerequisites.iterator()));

        while (!stack.isEmpty()) {
            var frame = stack.peek();
            if (!frame.dependencies().hasNext()) {
                stack.pop();
                active.remove(frame.id());
                finished.add(frame.id());
                continue;
            }

            var next = frame.dependencies().next();
            // An id still on the current path closes a cycle: validating A with [B] while the
            // graph gives B -> [A] reports A.
            if (active.contains(next)) {
                return issue("cycle", next);
            }
            // Fully explored ids are skipped, so a prerequisite shared by several tasks is walked
            // only once.
            if (finished.contains(next)) {
                continue;
            }

            var dependencies = graph.get(next);
            // Any reachable id with no graph entry is reported as missing.
            if (dependencies == null) {
                return issue("missing", next);
            }

            active.add(next);
            stack.push(new Frame(next, dependencies.iterator()));
        }

        return null;
    }

    private static Issue issue(String kind, String id) {
        return new Issue("screen.tidalcommission.editor.prerequisite_" + kind, id);
    }

    private record Frame(String id, Iterator<String> dependencies) {
    }
}
