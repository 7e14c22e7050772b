package gg.melravel.bookshelfapi.api.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/** Stand-in for the shared library's MiniMessage helper: the text, formatted with any arguments. */
public final class MiniMessageUtil {
    public static Component deserialize(String message, Object... args) {
        return MiniMessage.miniMessage().deserialize(args.length == 0 ? message : String.format(message, args));
    }
}
