// Stand-in for the host (brigadier): the command tree; parses a typed line against it and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	/** A literal registered again is merged into the node already there, which is returned. */
	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		root.addChild(command.build());
		return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
	}

	public RootCommandNode<S> getRoot() {
		return root;
	}

	/**
	 * Stand-in: parses the line (words separated by single spaces, no leading '/') and runs the
	 * command it reaches. A node whose requirement fails for the source is skipped as if absent.
	 */
	public int execute(String input, S source) throws CommandSyntaxException {
		Parse<S> parse = parse(root, new StringReader(input), new HashMap<>(), source);
		if (parse.command() == null) {
			throw new CommandSyntaxException(parse.error() + " at position " + parse.cursor() + ": " + input);
		}
		return parse.command().run(new CommandContext<>(source, parse.arguments()));
	}

	/** Stand-in: whether the line parses to a command this source may run. */
	public boolean canParse(String input, S source) {
		return parse(root, new StringReader(input), new HashMap<>(), source).command() != null;
	}

	// The first complete match wins; otherwise the failure that got furthest along the line.
	private Parse<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source) {
		Parse<S> fallback = new Parse<>(null, null, reader.getCursor(), node == root ? "Unknown command"
				: node.getCommand() != null ? "Incorrect argument for command" : "Unknown or incomplete command");
		Parse<S> best = fallback;
		for (CommandNode<S> child : node.getChildren()) {
			if (!child.canUse(source)) {
				continue;
			}
			StringReader childReader = new StringReader(reader);
			Map<String, Object> childArguments = new HashMap<>(arguments);
			Parse<S> result;
			try {
				if (!child.parse(childReader, childArguments)) {
					continue;
				}
				if (childReader.canRead() && childReader.peek() != ' ') {
					result = new Parse<>(null, null, childReader.getCursor(), "Expected a space after an argument");
				} else if (!childReader.canRead()) {
					result = child.getCommand() != null
							? new Parse<>(child.getCommand(), childArguments, childReader.getCursor(), null)
							: new Parse<>(null, null, childReader.getCursor(), "Incomplete command");
				} else {
					childReader.skip();
					result = parse(child, childReader, childArguments, source);
				}
			} catch (CommandSyntaxException e) {
				result = new Parse<>(null, null, childReader.getCursor(), e.getMessage());
			}
			if (result.command() != null) {
				return result;
			}
			if (best == fallback || result.cursor() > best.cursor()) {
				best = result;
			}
		}
		return best;
	}

	private record Parse<S>(Command<S> command, Map<String, Object> arguments, int cursor, String error) {
	}
}
