package gg.melravel.bookshelfapi.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the shared library's Configuration: the named YAML file in the plug-in's folder,
 * written from the plug-in's resource of that name when missing.
 */
public class Configuration extends YamlConfiguration {
    private final JavaPlugin plugin;
    private final File file;

    public Configuration(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), name);
    }

    /** Writes the file from the resource when missing, then (re-)reads it. */
    public void initialize() {
        plugin.saveResource(file.getName(), false);
        try {
            load(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        try {
            save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save " + file + ": " + e);
        }
    }
}
