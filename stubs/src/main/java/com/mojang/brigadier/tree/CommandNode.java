// Stand-in for the host (brigadier): a node of the command tree (name, command, requirement, children).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private final Predicate<S> requirement;
	private Command<S> command;

	protected CommandNode(Command<S> command, Predicate<S> requirement) {
		this.command = command;
		this.requirement = requirement;
	}

	public abstract String getName();

	/**
	 * Stand-in: consumes this node's part of the line at the reader's cursor, putting an argument's
	 * value in arguments. False when a literal doesn't match; an argument that can't be read throws.
	 */
	public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

	public Command<S> getCommand() {
		return command;
	}

	public boolean canUse(S source) {
		return requirement.test(source);
	}

	public CommandNode<S> getChild(String name) {
		return children.get(name);
	}

	/** Literal children first, then arguments, each in the order added. */
	public Collection<CommandNode<S>> getChildren() {
		List<CommandNode<S>> sorted = new ArrayList<>();
		children.values().stream().filter(child -> child instanceof LiteralCommandNode).forEach(sorted::add);
		children.values().stream().filter(child -> !(child instanceof LiteralCommandNode)).forEach(sorted::add);
		return Collections.unmodifiableList(sorted);
	}

	/** A child with a name already present is merged into it: its command (if any) and children. */
	public void addChild(CommandNode<S> node) {
		CommandNode<S> existing = children.get(node.getName());
		if (existing == null) {
			children.put(node.getName(), node);
			return;
		}
		if (node.command != null) {
			existing.command = node.command;
		}
		for (CommandNode<S> grandchild : node.children.values()) {
			existing.addChild(grandchild);
		}
	}
}
