/*
 * Changes the server-wide voice distance through AmplifierPlugin.setVoiceDistance, which stores it
 * under voicechat.max-distance and saves the file.
 */
package gg.melravel.amplifier.command;

import dev.jorel.commandapi.bookshelf.CommandAPICommand;
import dev.jorel.commandapi.bookshelf.arguments.FloatArgument;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

public class SetGlobalVoiceDistanceCommand extends CommandAPICommand {

    public SetGlobalVoiceDistanceCommand(AmplifierPlugin plugin) {
        super("setglobalvoicedistance");

        withPermission("lodestone.amplifier.commands.setglobalvoicedistance");

        // The parser rejects values below 1, so a zero or negative distance never reaches the
        // setter.
        withArguments(new FloatArgument("distance", 1F, Float.MAX_VALUE));

        executes((sender, args) -> {
            Object firstArg = args.get(0);
            if (!(firstArg instanceof Float)) return;

            float distance = (Float) firstArg;

            plugin.setVoiceDistance(distance);

            // The float is printed with a decimal part; for example, an input of 64 replies "64.0
            // blocks."
            sender.sendMessage(MiniMessageUtil.deserialize("Global voice distance has been set to " + distance + " blocks."));
        });
    }
}
