/*
 * Registers a permission-gated command that switches broadcasting on for the sender or for
 * selected players. The command takes no value, only an optional player selector, and for each
 * target it waits on the voice manager to fetch or create that player's voice record. Inside that
 * callback it checks the current broadcasting flag, and only a target not yet broadcasting has the
 * flag set; the others get an error. Players default to themselves, while other senders must name
 * targets.
 */
package gg.melravel.amplifier.command;

import dev.jorel.commandapi.bookshelf.CommandAPICommand;
import dev.jorel.commandapi.bookshelf.arguments.EntitySelectorArgument;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class StartBroadcastingCommand extends CommandAPICommand {
    public StartBroadcastingCommand(AmplifierPlugin plugin) {
        super("startbroadcasting");
        withPermission("lodestone.amplifier.commands.startbroadcasting");
        // The only input is this optional selector; broadcasting is always turned on, never
        // toggled.
        withOptionalArguments(new EntitySelectorArgument.ManyPlayers("targets"));
        executes((sender, args) -> {
            if (sender instanceof Player p) {
                List<Player> targets = (List<Player>) args.get("targets");
                // A player with no targets is placed alone in a new list so the loop below acts on
                // them.
                if (targets == null || targets.isEmpty()) {
                    targets = new ArrayList<>();
                    targets.add(p);
                }
                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        // The flag is checked per target inside the callback, so a selector mixing
                        // broadcasting and silent players turns on only the silent ones and
                        // reports an error for each of the rest.
                        if (voicePlayer.isBroadcasting()) {
                            // The error wording switches to second person only when the target is
                            // the sender's own player object.
                            sender.sendMessage(MiniMessageUtil.deserialize(target == p ? "<red>You are already broadcasting." : "<red>This player is already broadcasting."));
                            return;
                        }
                        voicePlayer.setBroadcasting(true);
                        if (target == p)
                            sender.sendMessage(MiniMessageUtil.deserialize("You are now broadcasting."));
                        else
                            sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + " is now broadcasting."));
                    });
                }
            } else {
                List<Player> targets = (List<Player>) args.get("targets");
                // A non-player sender with no targets is refused and no record is fetched.
                if (targets == null || targets.isEmpty()) {
                    sender.sendMessage(MiniMessageUtil.deserialize("<red>This command can only be used by players."));
                    return;
                }
                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        // Replies here always use third-person wording, because a non-player
                        // sender can never be one of its own targets.
                        if (voicePlayer.isBroadcasting()) {
                            sender.sendMessage(MiniMessageUtil.deserialize("<red>This player is already broadcasting."));
                            return;
                        }
                        voicePlayer.setBroadcasting(true);
                        sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + " is now broadcasting."));
                    });
                }
            }
        });
    }
}
