// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): a parsed player name or @-selector, resolved when run.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** target is a player name or one of "@s", "@p", "@a", "@r", "@e" (players only here). */
public record EntitySelector(String target) {
	/** The players it names now, possibly none. */
	public List<ServerPlayer> findPlayers(CommandSourceStack source) {
		List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
		ServerPlayer self = source.getPlayer();
		return switch (target) {
			case "@s" -> self == null ? List.of() : List.of(self);
			case "@p" -> self != null ? List.of(self) : online.isEmpty() ? List.of() : List.of(online.getFirst());
			case "@r" -> online.isEmpty() ? List.of() : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
			case "@a", "@e" -> new ArrayList<>(online);
			default -> {
				ServerPlayer named = source.getServer().getPlayerList().getPlayerByName(target);
				yield named == null ? List.of() : List.of(named);
			}
		};
	}

	public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
		List<ServerPlayer> players = findPlayers(source);
		if (players.isEmpty()) {
			throw new CommandSyntaxException("No player was found");
		}
		if (players.size() > 1) {
			throw new CommandSyntaxException("Only one player is allowed, but the selector names more than one");
		}
		return players.getFirst();
	}
}
