/*
 * Turns voice chat off server-wide through VoiceManager.setEnabled(false), behind a permission.
 */
package gg.melravel.amplifier.command;

import dev.jorel.commandapi.bookshelf.CommandAPICommand;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

public class MuteGlobalVoiceChatCommand extends CommandAPICommand {

    public MuteGlobalVoiceChatCommand(AmplifierPlugin plugin) {
        super("muteglobalvoicechat");

        withPermission("lodestone.amplifier.commands.muteglobalvoicechat");

        executes((sender, args) -> {
            // When voice chat is already off, the command reports that and changes nothing, so
            // repeating it is harmless.
            if (!plugin.getVoiceManager().isEnabled()) {
                sender.sendMessage(MiniMessageUtil.deserialize("<red>Global voice chat is not enabled"));
                return;
            }

            plugin.getVoiceManager().setEnabled(false);
            sender.sendMessage(MiniMessageUtil.deserialize("<green>Global voice chat has been muted"));
        });
    }
}
