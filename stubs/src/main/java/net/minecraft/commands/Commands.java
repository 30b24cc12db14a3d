// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): the server's command dispatcher and builder helpers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;

public class Commands {
	public static final int LEVEL_GAMEMASTERS = 2;
	private static final Logger LOGGER = LogUtils.getLogger();
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() {
		return dispatcher;
	}

	/** Runs the line (a leading '/' is dropped); any error goes to the source as a failure. */
	public void performPrefixedCommand(CommandSourceStack source, String command) {
		String line = command.startsWith("/") ? command.substring(1) : command;
		try {
			dispatcher.execute(line, source);
		} catch (CommandSyntaxException e) {
			// Minecraft reports failures through translatable messages and also shows where
			// parsing stopped in the line; this stub sends only plain literal text.
			source.sendFailure(Component.literal(e.getMessage()));
		} catch (RuntimeException e) {
			LOGGER.error("Command '{}' failed", line, e);
			source.sendFailure(Component.literal("An error occurred while running the command: "
					+ (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())));
		}
	}
}
