/*
 * Registers the amplifier command, whose version subcommand replies with the plugin's VERSION
 * string; it takes no plugin instance and sets no permission.
 */
package gg.melravel.amplifier.command;

import dev.jorel.commandapi.bookshelf.CommandAPICommand;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

public class AmplifierCommand extends CommandAPICommand {

    public AmplifierCommand() {
        super("amplifier");

        withSubcommand(new CommandAPICommand("version")
                .executes((sender, args) -> {
                    sender.sendMessage(MiniMessageUtil.deserialize("Running Amplifier " + AmplifierPlugin.VERSION));
                }));
    }
}
