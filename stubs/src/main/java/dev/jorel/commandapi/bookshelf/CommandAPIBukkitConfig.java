package dev.jorel.commandapi.bookshelf;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for CommandAPI's Bukkit settings: the plug-in that owns the commands. */
public record CommandAPIBukkitConfig(JavaPlugin plugin) {
}
