/*
 * Re-reads config.yml into the shared Configuration object, behind a permission. It calls only
 * initialize, so updateConfigVersion does not run again, and an older file swapped in stays
 * unmigrated until the next load.
 */
package gg.melravel.amplifier.command;

import dev.jorel.commandapi.bookshelf.CommandAPICommand;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

public class ReloadAmplifierConfigurationCommand extends CommandAPICommand {

    public ReloadAmplifierConfigurationCommand(AmplifierPlugin plugin) {
        super("reloadamplifierconfiguration");

        withPermission("lodestone.amplifier.commands.reloadamplifierconfiguration");

        executes((sender, args) -> {
            plugin.config().initialize();

            sender.sendMessage(MiniMessageUtil.deserialize("Amplifier configuration reloaded successfully!"));
        });
    }

}
