package dev.jorel.commandapi.bookshelf;

/**
 * Stand-in for the shared library's copy of CommandAPI: its life-cycle calls. Commands register
 * straight with the stand-in server, so there is nothing to set up or tear down.
 */
public final class CommandAPI {
    public static void onLoad(CommandAPIBukkitConfig config) {
    }

    public static void onEnable() {
    }

    public static void onDisable() {
    }
}
