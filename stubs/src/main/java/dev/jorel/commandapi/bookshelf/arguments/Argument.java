package dev.jorel.commandapi.bookshelf.arguments;

import org.bukkit.command.CommandSender;

/** Stand-in for CommandAPI's argument: a named node that parses one word of a typed line. */
public abstract class Argument {
    private final String nodeName;

    protected Argument(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    /** The parsed value; an IllegalArgumentException carries the message that the sender is shown. */
    public abstract Object parse(CommandSender sender, String input);
}
