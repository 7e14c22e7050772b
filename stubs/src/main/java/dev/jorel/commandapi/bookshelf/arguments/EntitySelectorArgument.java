package dev.jorel.commandapi.bookshelf.arguments;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Stand-in for CommandAPI's entity selector arguments. */
public class EntitySelectorArgument {
    /**
     * Players chosen by @a, @s or a name, as a list that may be empty (an @s of the console, a
     * name nobody online has).
     */
    public static class ManyPlayers extends Argument {
        public ManyPlayers(String nodeName) {
            super(nodeName);
        }

        @Override
        public Object parse(CommandSender sender, String input) {
            if (input.equals("@a")) return List.copyOf(Bukkit.getOnlinePlayers());
            if (input.equals("@s")) return sender instanceof Player player ? List.of(player) : List.of();
            if (input.startsWith("@")) throw new IllegalArgumentException("Unknown selector type '" + input + "'");
            Player player = Bukkit.getServer().getPlayerExact(input);
            return player == null ? List.of() : List.of(player);
        }
    }
}
