package dev.jorel.commandapi.bookshelf.arguments;

import org.bukkit.command.CommandSender;

/** Stand-in for CommandAPI's boolean argument. */
public class BooleanArgument extends Argument {
    public BooleanArgument(String nodeName) {
        super(nodeName);
    }

    @Override
    public Object parse(CommandSender sender, String input) {
        if (!input.equals("true") && !input.equals("false")) {
            throw new IllegalArgumentException("Invalid boolean, expected 'true' or 'false' but found '" + input + "'");
        }
        return Boolean.parseBoolean(input);
    }
}
