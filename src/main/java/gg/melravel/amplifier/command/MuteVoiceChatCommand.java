/*
 * Mutes players by giving each one's voice player an empty set of allowed listeners, so nobody can
 * hear them. A player who gives no selector mutes themselves, while the console must name targets.
 * Each target's voice player is fetched or created, and both the change and the reply happen in
 * the completion callback, one message per target.
 */
package gg.melravel.amplifier.command;

import dev.jorel.commandapi.bookshelf.CommandAPICommand;
import dev.jorel.commandapi.bookshelf.arguments.EntitySelectorArgument;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.bukkit.entity.Player;

public class MuteVoiceChatCommand extends CommandAPICommand {

    public MuteVoiceChatCommand(AmplifierPlugin plugin) {
        super("mutevoicechat");

        withPermission("lodestone.amplifier.commands.mutevoicechat");

        withOptionalArguments(new EntitySelectorArgument.ManyPlayers("targets"));

        executes((sender, args) -> {
            if (sender instanceof Player player) {
                List<Player> targets = (List<Player>) args.get("targets");

                // An absent optional selector gives null and a selector matching nobody gives an
                // empty list; both fall back to muting the sender alone.
                if (targets == null || targets.isEmpty()) {
                    targets = new ArrayList<>();
                    targets.add(player);
                }

                for (Player target : targets) {
                    plugin.getVoiceManager().fetchOrCreateVoicePlayer(target).thenAccept(voicePlayer -> {
                        voicePlayer.setWhoCanHear(new HashSet<>());

                        // An identity comparison with the sender picks the first-person reply;
                        // every other target gets a reply naming them.
                        if (target == player) {
                            sender.sendMessage(MiniMessageUtil.deserialize("You have muted your voice chat."));
                        } else {
                            sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s voice chat has been muted."));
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
                        voicePlayer.setWhoCanHear(new HashSet<>());
                        sender.sendMessage(MiniMessageUtil.deserialize(target.getName() + "'s voice chat has been muted."));
                    });
                }
            }
        });
    }
}
