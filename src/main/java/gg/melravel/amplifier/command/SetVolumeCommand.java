/*
 * Registers a permission-gated command that sets playback volume for the sender or for players
 * chosen by an optional selector. For each target the voice manager fetches or creates the
 * player's voice record, and the volume is set and reported inside that callback. Players default
 * to themselves; other senders must name targets.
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

public class SetVolumeCommand extends CommandAPICommand {
    public SetVolumeCommand(AmplifierPlugin plugin) {
        super("setvolume");
        withPermission("lodestone.amplifier.commands.setvolume");
        // Volume is limited to 0.0 through 10.0 inclusive, so out-of-range input is rejected
        // before the executor runs.
        withArguments(new FloatArgument("volume", 0.0f, 10.0f));
        withOptionalArguments(new EntitySelectorArgument.ManyPlayers("targets"));
        executes((sender, args) -> {
            // Index 0 holds the volume; if it is not a Float the command stops silently.
            Object firstArg = args.get(0);
            if (!(firstArg instanceof Float))
                return;
            float volume = (float) firstArg;
            if (sender instanceof Player p) {
                List<Player> targets = (List<Player>) args.get("targets");
                // An absent or empty selector makes a player the sole target, using a fresh list
                // rather than the parsed one.
                if (targets == null || targets.isEmpty()) {
                    targets = new ArrayList<>();
                    targets.add(p);
                }
                for (Player target : targets) {
                    // Each target gets its own callback and reply; running it with 2.5 on two
                    // other players sends two replies such as "Name's volume has been set to 2.5."
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        voicePlayer.setVolume(volume);
                        if (target == p)
                            sender.sendMessage(MiniMessageUtil.deserialize("Your volume has been set to " + volume + "."));
                        else
                            sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s volume has been set to " + volume + "."));
                    });
                }
            } else {
                List<Player> targets = (List<Player>) args.get("targets");
                // Non-player senders have no self to fall back on, so they get an error and
                // nothing is changed.
                if (targets == null || targets.isEmpty()) {
                    sender.sendMessage(MiniMessageUtil.deserialize("<red>This command can only be used by players."));
                    return;
                }
                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        voicePlayer.setVolume(volume);
                        sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s volume has been set to " + volume + "."));
                    });
                }
            }
        });
    }
}
