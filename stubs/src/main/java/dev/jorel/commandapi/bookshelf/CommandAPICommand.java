package dev.jorel.commandapi.bookshelf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import dev.jorel.commandapi.bookshelf.arguments.Argument;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for CommandAPI's command builder: a command with a permission, subcommands, required
 * then optional arguments, and an executor. A typed line is checked, parsed and run; the sender is
 * told in red, as a server does, when it lacks the permission or the line does not parse.
 */
public class CommandAPICommand {
    private final String name;
    private String permission;
    private final List<Argument> arguments = new ArrayList<>();
    private int requiredArguments;
    private final List<CommandAPICommand> subcommands = new ArrayList<>();
    private BiConsumer<CommandSender, CommandArguments> executor;

    public CommandAPICommand(String name) {
        this.name = name;
    }

    public CommandAPICommand withPermission(String permission) {
        this.permission = permission;
        return this;
    }

    public CommandAPICommand withArguments(Argument... arguments) {
        this.arguments.addAll(Arrays.asList(arguments));
        this.requiredArguments = this.arguments.size();
        return this;
    }

    public CommandAPICommand withOptionalArguments(Argument... arguments) {
        this.arguments.addAll(Arrays.asList(arguments));
        return this;
    }

    public CommandAPICommand withSubcommand(CommandAPICommand subcommand) {
        subcommands.add(subcommand);
        return this;
    }

    public CommandAPICommand executes(BiConsumer<CommandSender, CommandArguments> executor) {
        this.executor = executor;
        return this;
    }

    public void register() {
        Bukkit.getServer().registerCommand(name, this::run);
    }

    private void run(CommandSender sender, String[] words) {
        if (permission != null && !sender.hasPermission(permission)) {
            fail(sender, "I'm sorry, but you do not have permission to perform this command.");
            return;
        }
        for (CommandAPICommand subcommand : subcommands) {
            if (words.length > 0 && subcommand.name.equalsIgnoreCase(words[0])) {
                subcommand.run(sender, Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        if (executor == null || words.length < requiredArguments || words.length > arguments.size()) {
            fail(sender, "Unknown or incomplete command: " + name + " " + String.join(" ", words));
            return;
        }
        CommandArguments args = new CommandArguments();
        try {
            // Each argument here takes exactly one word. CommandAPI parses through Brigadier,
            // where an argument such as a greedy string can take up several words.
            for (int i = 0; i < words.length; i++) {
                args.put(arguments.get(i).getNodeName(), arguments.get(i).parse(sender, words[i]));
            }
        } catch (IllegalArgumentException e) {
            fail(sender, e.getMessage());
            return;
        }
        try {
            executor.accept(sender, args);
        } catch (RuntimeException e) {
            fail(sender, "An unexpected error occurred trying to execute that command");
            e.printStackTrace();
        }
    }

    private static void fail(CommandSender sender, String message) {
        sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>" + message));
    }
}
