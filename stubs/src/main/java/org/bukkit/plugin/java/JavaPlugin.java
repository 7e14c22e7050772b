package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stand-in for Bukkit's JavaPlugin: data folder plugins/NAME, resources read from the plug-in's
 * own jar, getConfig reading config.yml on its first call, and a logger printed by the server.
 */
public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private URL description;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    public final void init(Server server, String name, File dataFolder, URL description) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.description = description;
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                server.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
        logger.setLevel(Level.ALL);
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) onEnable();
            else onDisable();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /** A file from the plug-in's own jar, or null when it has none. */
    public InputStream getResource(String path) {
        try {
            return new URL(description, path).openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        File file = new File(dataFolder, path);
        // Returns silently here, where Bukkit logs a warning that the file already exists.
        if (file.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // No defaults are attached here; Bukkit also sets the jar's config.yml as defaults, so
            // missing keys fall back to it.
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }
}
