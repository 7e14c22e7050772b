/*
 * Sets or clears the deafened flag on voice players, taking a required boolean and then an
 * optional player selector. A player with no selector acts on themselves, while the console must
 * give targets. Each target's voice player is fetched or created, and the flag is set and the
 * reply sent in the completion callback.
 */
package gg.melravel.amplifier.command;

import dev.jorel.commandapi.bookshelf.CommandAPICommand;
import dev.jorel.commandapi.bookshelf.arguments.BooleanArgument;
import dev.jorel.commandapi.bookshelf.arguments.EntitySelectorArgument;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class SetDeafenedCommand extends CommandAPICommand {

    public SetDeafenedCommand(AmplifierPlugin plugin) {
        super("setdeafened");

        withPermission("lodestone.amplifier.commands.setdeafened");
        withArguments(new BooleanArgument("value"));
        withOptionalArguments(new EntitySelectorArgument.ManyPlayers("targets"));

        executes((sender, args) -> {
            // The boolean is read by position, since index 0 is the required value argument;
            // anything other than a Boolean there ends the command without a reply.
            Object firstArg = args.get(0);
            if (!(firstArg instanceof Boolean)) return;

            boolean value = (Boolean) firstArg;

            if (sender instanceof Player player) {
                List<Player> targets = (List<Player>) args.get("targets");

                // With no matching targets, a player sender becomes the only target; for example,
                // running the command with true and no selector deafens just the sender and
                // replies "You have been deafened."
                if (targets == null || targets.isEmpty()) {
                    targets = new ArrayList<>();
                    targets.add(player);
                }

                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        voicePlayer.setDeafened(value);

                        // An identity comparison with the sender chooses between the first-person
                        // reply and one naming the target.
                        if (target == player) {
                            sender.sendMessage(MiniMessageUtil.deserialize(value ? "You have been deafened." : "You have been undeafened."));
                        } else {
                            sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + " is now " + (value ? "deafened" : "undeafened") + "."));
                        }
                    });
                }
            } else {
                List<Player> targets = (List<Player>) args.get("targets");

                // The console has no player to fall back on, so it is refused when no targets are
                // given.
                if (targets == null || targets.isEmpty()) {
                    sender.sendMessage(MiniMessageUtil.deserialize("<red>This command can only be used by players."));
                    return;
                }

                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        voicePlayer.setDeafened(value);
                        sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + " is now " + (value ? "deafened" : "undeafened") + "."));
                    });
                }
            }
        });
    }
}
