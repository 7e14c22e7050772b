package gg.melravel.bookshelfapi.api.util;

import org.bukkit.plugin.java.JavaPlugin;

/** Plain stand-in for the shared library's usage statistics: there is no statistics server here. */
public class Metrics {
    public Metrics(JavaPlugin plugin, int serviceId) {
    }
}
