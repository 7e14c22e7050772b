/*
 * Turns reverb on or off for voice players through setShouldReverb, taking a required boolean and
 * then an optional player selector. A player with no selector changes only their own setting,
 * while the console must name targets. Each target's voice player is fetched or created, and the
 * flag is set and the reply sent in the completion callback.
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

public class SetReverbCommand extends CommandAPICommand {

    public SetReverbCommand(AmplifierPlugin plugin) {
        super("setreverb");

        withPermission("lodestone.amplifier.commands.setreverb");
        withArguments(new BooleanArgument("reverb"));
        withOptionalArguments(new EntitySelectorArgument.ManyPlayers("targets"));

        executes((sender, args) -> {
            Object firstArg = args.get(0);
            // Index 0 holds the required reverb flag; anything other than a Boolean there ends the
            // command without a reply.
            if (!(firstArg instanceof Boolean)) return;

            boolean reverb = (Boolean) firstArg;

            if (sender instanceof Player player) {
                List<Player> targets = (List<Player>) args.get("targets");

                // With no matching targets, a player sender becomes the only target; for example,
                // running the command with false and no selector replies "Your reverb has been
                // disabled."
                if (targets == null || targets.isEmpty()) {
                    targets = new ArrayList<>();
                    targets.add(player);
                }

                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        voicePlayer.setShouldReverb(reverb);

                        // An identity comparison with the sender chooses the first-person reply
                        // over one naming the target.
                        if (target == player) {
                            sender.sendMessage(MiniMessageUtil.deserialize("Your reverb has been " + (reverb ? "enabled" : "disabled") + "."));
                        } else {
                            sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s reverb has been " + (reverb ? "enabled" : "disabled") + "."));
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

                // Each target is handled on its own, so the console gets one reply per player,
                // sent as each lookup completes.
                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        voicePlayer.setShouldReverb(reverb);
                        sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s reverb has been " + (reverb ? "enabled" : "disabled") + "."));
                    });
                }
            }
        });
    }
}
