/*
 * Sets the pitch on voice players, taking a required float and then an optional player selector. A
 * player with no selector changes their own pitch, while the console must name targets. Each
 * target's voice player is fetched or created, and the pitch is applied and the reply sent in the
 * completion callback.
 */
package gg.melravel.amplifier.command;

import dev.jorel.commandapi.bookshelf.CommandAPICommand;
import dev.jorel.commandapi.bookshelf.arguments.EntitySelectorArgument;
import dev.jorel.commandapi.bookshelf.arguments.FloatArgument;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class SetPitchCommand extends CommandAPICommand {

    public SetPitchCommand(AmplifierPlugin plugin) {
        super("setpitch");

        withPermission("lodestone.amplifier.commands.setpitch");
        // Parsing limits the pitch to the range -10 to 10, so values outside it are rejected
        // before the handler runs.
        withArguments(new FloatArgument("pitch", -10f, 10f));
        withOptionalArguments(new EntitySelectorArgument.ManyPlayers("targets"));

        executes((sender, args) -> {
            // Index 0 holds the required pitch; a non-Float value there ends the command without a
            // reply.
            Object firstArg = args.get(0);
            if (!(firstArg instanceof Float)) return;

            float pitch = (Float) firstArg;

            if (sender instanceof Player player) {
                List<Player> targets = (List<Player>) args.get("targets");

                // With no matching targets, a player sender becomes the only target; for example,
                // running the command with 2 and no selector sets only the sender's pitch and
                // replies "Your pitch has been set to 2.0."
                if (targets == null || targets.isEmpty()) {
                    targets = new ArrayList<>();
                    targets.add(player);
                }

                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        voicePlayer.setPitch(pitch);

                        // An identity comparison with the sender chooses the first-person reply
                        // over one naming the target.
                        if (target == player) {
                            sender.sendMessage(MiniMessageUtil.deserialize("Your pitch has been set to " + pitch + "."));
                        } else {
                            sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s pitch has been set to " + pitch + "."));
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
                        voicePlayer.setPitch(pitch);
                        sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s pitch has been set to " + pitch + "."));
                    });
                }
            }
        });
    }
}
