/*
 * Registers a permission-gated command that sets the voice distance for the sender or for the
 * players picked by an optional selector. The parsed distance is applied to each target through
 * the plugin's voice manager, which fetches or creates that player's voice record; the setter and
 * the reply both run in the callback once the record is ready. A non-player sender must name
 * targets, since it has no self to fall back on.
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

public class SetVoiceDistanceCommand extends CommandAPICommand {
    public SetVoiceDistanceCommand(AmplifierPlugin plugin) {
        super("setvoicedistance");
        withPermission("lodestone.amplifier.commands.setvoicedistance");
        // The 0.0 lower bound rejects negative distances at parse time, and the upper bound is the
        // largest finite float, so any non-negative finite value passes.
        withArguments(new FloatArgument("distance", 0.0f, Float.MAX_VALUE));
        withOptionalArguments(new EntitySelectorArgument.ManyPlayers("targets"));
        executes((sender, args) -> {
            // Index 0 is the distance argument; if it is not a Float the command ends without any
            // reply.
            Object firstArg = args.get(0);
            if (!(firstArg instanceof Float))
                return;
            float distance = (float) firstArg;
            if (sender instanceof Player p) {
                List<Player> targets = (List<Player>) args.get("targets");
                // With no selector given, a player targets themself: a new list holding only the
                // sender replaces the parsed one.
                if (targets == null || targets.isEmpty()) {
                    targets = new ArrayList<>();
                    targets.add(p);
                }
                for (Player target : targets) {
                    // One reply is sent per target, once that target's record is ready; for
                    // example, a player running it with 24 and no targets gets "Your voice
                    // distance has been set to 24.0."
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        voicePlayer.setDistance(distance);
                        // Reference comparison picks the second-person wording when the sender is
                        // among their own targets.
                        if (target == p)
                            sender.sendMessage(MiniMessageUtil.deserialize("Your voice distance has been set to " + distance + "."));
                        else
                            sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s voice distance has been set to " + distance + "."));
                    });
                }
            } else {
                List<Player> targets = (List<Player>) args.get("targets");
                // A non-player sender with no targets gets an error and no distance changes.
                if (targets == null || targets.isEmpty()) {
                    sender.sendMessage(MiniMessageUtil.deserialize("<red>This command can only be used by players."));
                    return;
                }
                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        voicePlayer.setDistance(distance);
                        sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s voice distance has been set to " + distance + "."));
                    });
                }
            }
        });
    }
}
