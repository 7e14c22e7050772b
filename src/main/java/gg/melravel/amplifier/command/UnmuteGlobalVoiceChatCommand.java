/*
 * Turns the voice manager's global enabled flag back on for any sender holding the permission. If
 * the flag is already set it replies with an error and returns, so the setter is called only when
 * the flag goes from off to on.
 */
package gg.melravel.amplifier.command;

import dev.jorel.commandapi.bookshelf.CommandAPICommand;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

public class UnmuteGlobalVoiceChatCommand extends CommandAPICommand {
    public UnmuteGlobalVoiceChatCommand(AmplifierPlugin plugin) {
        super("unmuteglobalvoicechat");
        withPermission("lodestone.amplifier.commands.unmuteglobalvoicechat");
        executes((sender, args) -> {
            if (plugin.getVoiceManager().isEnabled()) {
                sender.sendMessage(MiniMessageUtil.deserialize("<red>Global voice chat already enabled"));
                return;
            }
            plugin.getVoiceManager().setEnabled(true);
            sender.sendMessage(MiniMessageUtil.deserialize("<green>Global voice chat has been unmuted"));
        });
    }
}
