// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a player name or @s/@p/@a/@r/@e argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
	private EntityArgument() {
	}

	/** One player: getPlayer throws when the argument names none or several. */
	public static EntityArgument player() {
		// Unlike Minecraft, where player() rejects @a or @e while parsing, this returns the same
		// argument as players(), so more than one match fails only later, in getPlayer.
		return new EntityArgument();
	}

	public static EntityArgument players() {
		return new EntityArgument();
	}

	public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
	}

	public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
		if (players.isEmpty()) {
			throw new CommandSyntaxException("No player was found");
		}
		return players;
	}

	@Override
	public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
		if (reader.canRead() && reader.peek() == '@') {
			reader.skip();
			char kind = reader.canRead() ? reader.read() : ' ';
			// Minecraft also accepts selector options in brackets, such as @a[limit=1]; this stub
			// rejects them.
			if ("sparae".indexOf(kind) < 0 || reader.canRead() && reader.peek() != ' ') {
				throw new CommandSyntaxException("Unknown selector (use @s, @p, @a, @r or @e, without options)");
			}
			return new EntitySelector("@" + kind);
		}
		String name = reader.readUnquotedString();
		if (name.isEmpty()) {
			throw new CommandSyntaxException("Expected a player name or selector");
		}
		return new EntitySelector(name);
	}
}
