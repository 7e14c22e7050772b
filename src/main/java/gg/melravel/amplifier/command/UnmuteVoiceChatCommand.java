/*
 * Registers a permission-gated command that lifts a voice-chat mute for the sender or for selected
 * players. For each target the voice manager fetches or creates the player's voice record, and the
 * callback passes null to that record's who-can-hear setter, which the replies report as unmuting.
 * The command does not check whether a target was muted first, so every target gets a success
 * reply. Players default to themselves, while other senders must name targets.
 */
package gg.melravel.amplifier.command;

import dev.jorel.commandapi.bookshelf.CommandAPICommand;
import dev.jorel.commandapi.bookshelf.arguments.EntitySelectorArgument;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class UnmuteVoiceChatCommand extends CommandAPICommand {
    public UnmuteVoiceChatCommand(AmplifierPlugin plugin) {
        super("unmutevoicechat");
        withPermission("lodestone.amplifier.commands.unmutevoicechat");
        withOptionalArguments(new EntitySelectorArgument.ManyPlayers("targets"));
        executes((sender, args) -> {
            if (sender instanceof Player p) {
                List<Player> targets = (List<Player>) args.get("targets");
                // With no selector, the player is put alone in a new list and becomes the only
                // target.
                if (targets == null || targets.isEmpty()) {
                    targets = new ArrayList<>();
                    targets.add(p);
                }
                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        // Null is passed as the audience, and the reply below calls this unmuting.
                        voicePlayer.setWhoCanHear(null);
                        if (target == p)
                            sender.sendMessage(MiniMessageUtil.deserialize("You have unmuted your voice chat."));
                        else
                            sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s voice chat has been unmuted."));
                    });
                }
            } else {
                List<Player> targets = (List<Player>) args.get("targets");
                // A non-player sender has no self to unmute, so an empty selector ends with an
                // error.
                if (targets == null || targets.isEmpty()) {
                    sender.sendMessage(MiniMessageUtil.deserialize("<red>This command can only be used by players."));
                    return;
                }
                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        // The same null audience is applied here, and every target gets a
                        // third-person reply.
                        voicePlayer.setWhoCanHear(null);
                        sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s voice chat has been unmuted."));
                    });
                }
            }
        });
    }
}
