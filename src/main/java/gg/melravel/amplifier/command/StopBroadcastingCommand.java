/*
 * Registers a permission-gated command that switches broadcasting off for the sender or for
 * selected players, mirroring the start command. For each target the voice manager fetches or
 * creates the player's voice record, and the callback clears the broadcasting flag only if it is
 * currently set. A target that is not broadcasting gets an error instead and is left unchanged.
 * Players default to themselves; other senders must supply targets or are refused.
 */
package gg.melravel.amplifier.command;

import dev.jorel.commandapi.bookshelf.CommandAPICommand;
import dev.jorel.commandapi.bookshelf.arguments.EntitySelectorArgument;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class StopBroadcastingCommand extends CommandAPICommand {
    public StopBroadcastingCommand(AmplifierPlugin plugin) {
        super("stopbroadcasting");
        withPermission("lodestone.amplifier.commands.stopbroadcasting");
        // No value argument is taken; the command only ever sets the flag to false.
        withOptionalArguments(new EntitySelectorArgument.ManyPlayers("targets"));
        executes((sender, args) -> {
            if (sender instanceof Player p) {
                List<Player> targets = (List<Player>) args.get("targets");
                // Without a selector the player alone becomes the target, held in a new list built
                // just for this run.
                if (targets == null || targets.isEmpty()) {
                    targets = new ArrayList<>();
                    targets.add(p);
                }
                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        // Each target is checked on its own once its record is ready, so in a
                        // mixed selection only the broadcasting players are switched off and each
                        // of the others produces an error line.
                        if (!voicePlayer.isBroadcasting()) {
                            // Comparing by reference chooses "You" wording when the sender stopped
                            // their own broadcast.
                            sender.sendMessage(MiniMessageUtil.deserialize(target == p ? "<red>You are not broadcasting." : "<red>This player isn't broadcasting."));
                            return;
                        }
                        voicePlayer.setBroadcasting(false);
                        if (target == p)
                            sender.sendMessage(MiniMessageUtil.deserialize("You are no longer broadcasting."));
                        else
                            sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + " is no longer broadcasting."));
                    });
                }
            } else {
                List<Player> targets = (List<Player>) args.get("targets");
                // A non-player sender must name targets; otherwise it gets an error and nothing
                // runs.
                if (targets == null || targets.isEmpty()) {
                    sender.sendMessage(MiniMessageUtil.deserialize("<red>This command can only be used by players."));
                    return;
                }
                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        // Third-person wording is used throughout, since a non-player sender
                        // cannot be among the targets.
                        if (!voicePlayer.isBroadcasting()) {
                            sender.sendMessage(MiniMessageUtil.deserialize("<red>This player isn't broadcasting."));
                            return;
                        }
                        voicePlayer.setBroadcasting(false);
                        sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + " is no longer broadcasting."));
                    });
                }
            }
        });
    }
}
