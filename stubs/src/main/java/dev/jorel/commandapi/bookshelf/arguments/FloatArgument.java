package dev.jorel.commandapi.bookshelf.arguments;

import org.bukkit.command.CommandSender;

/** Stand-in for CommandAPI's float argument with its range. */
public class FloatArgument extends Argument {
    private final float min;
    private final float max;

    public FloatArgument(String nodeName, float min, float max) {
        super(nodeName);
        this.min = min;
        this.max = max;
    }

    @Override
    public Object parse(CommandSender sender, String input) {
        float value;
        try {
            value = Float.parseFloat(input);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid float '" + input + "'");
        }
        // One message here covers both ends of the range, whereas Brigadier reports a float that
        // is too low and one that is too high with separate messages.
        if (!(value >= min && value <= max)) {
            throw new IllegalArgumentException("Float must be between " + min + " and " + max + ", found " + input);
        }
        return value;
    }
}
