/*
 * Saves, loads and deletes voice player settings in one YAML file, one section of keys per player.
 * initialize only makes sure the file exists. Each save, load and delete then parses the file into
 * a FileConfiguration, reads or changes one player's section, and writes the whole file back when
 * it changed something. Each asynchronous task runs on the common ForkJoinPool. A failure
 * completes the returned future exceptionally.
 */
package gg.melravel.amplifier.storage;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.amplifier.data.VoicePlayer;
import gg.melravel.amplifierapi.api.data.IVoicePlayer;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps all players in data.yml in the plugin data folder, with one section per UUID string. Every
 * call rereads and rewrites the whole file, holding this storage's lock so that calls run one at a
 * time.
 */
public class LocalVoicePlayerStorage implements VoicePlayerStorage {
    private final AmplifierPlugin plugin;
    private final File dataFile;

    public LocalVoicePlayerStorage(AmplifierPlugin plugin) {
        this.plugin = plugin;
        // Only the path is fixed here; the file itself is created by initialize.
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
    }

    @Override
    public CompletableFuture<Void> initialize() {
        // An existing file is left untouched. Otherwise the parent folders and an empty file are
        // created, and an IOException is logged and rethrown so the future fails.
        return CompletableFuture.runAsync(() -> {
            if (!dataFile.exists()) {
                try {
                    dataFile.getParentFile().mkdirs();
                    dataFile.createNewFile();
                } catch (IOException e) {
                    plugin.getLogger().severe("Failed to create voice players data file: " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveVoicePlayer(VoicePlayer voicePlayer) {
        return CompletableFuture.runAsync(() -> {
            // Save, load and delete share this monitor. Without it, two saves could each read the
            // old file, and the later write would drop the other player's section.
            synchronized (this) {
                FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
                String uuidStr = voicePlayer.getUniqueId().toString();
            
                Set<UUID> whoCanHear = voicePlayer.getWhoCanHear();
                if (whoCanHear != null) {
                    // The set is written as a YAML list of UUID strings. An empty set gives an
                    // empty list, which still loads back as an empty set.
                    config.set(uuidStr + ".who_can_hear", whoCanHear.stream()
                        .map(UUID::toString)
                        .toList());
                } else {
                    // Setting a path to null removes it in Bukkit configurations, so a null set
                    // leaves no key, and load reads that as null.
                    config.set(uuidStr + ".who_can_hear", null);
                }
            
                config.set(uuidStr + ".broadcasting", voicePlayer.isBroadcasting());
                config.set(uuidStr + ".pitch", voicePlayer.getPitch());
                config.set(uuidStr + ".volume", voicePlayer.getVolume());
                config.set(uuidStr + ".distance", voicePlayer.getDistance());
                config.set(uuidStr + ".deafened", voicePlayer.isDeafened());
                config.set(uuidStr + ".reverb", voicePlayer.shouldReverb());
            
                try {
                    config.save(dataFile);
                } catch (IOException e) {
                    plugin.getLogger().severe("Failed to save voice player data: " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public CompletableFuture<IVoicePlayer> loadVoicePlayer(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
                FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
                String uuidStr = uuid.toString();
            
                // There is no section for this UUID, so the future completes with null.
                if (!config.contains(uuidStr)) {
                    return null;
                }
            
                Set<UUID> whoCanHear = null;
                if (config.contains(uuidStr + ".who_can_hear")) {
                    whoCanHear = new HashSet<>();
                    // A malformed entry makes UUID.fromString throw, and the load future then
                    // completes exceptionally.
                    for (String uuidString : config.getStringList(uuidStr + ".who_can_hear")) {
                        whoCanHear.add(UUID.fromString(uuidString));
                    }
                }
            
                boolean broadcasting = config.getBoolean(uuidStr + ".broadcasting", false);
                // Numbers are read as double and narrowed to float. Missing keys fall back to 0.0
                // pitch, 1.0 volume and -1.0 distance.
                float pitch = (float) config.getDouble(uuidStr + ".pitch", 0.0);
                float volume = (float) config.getDouble(uuidStr + ".volume", 1.0);
                float distance = (float) config.getDouble(uuidStr + ".distance", -1.0);
                boolean deafened = config.getBoolean(uuidStr + ".deafened", false);
            
                VoicePlayer voicePlayer = new VoicePlayer(uuid);
                voicePlayer.setWhoCanHear(whoCanHear);
                voicePlayer.setDeafened(deafened);
                voicePlayer.setBroadcasting(broadcasting);
                voicePlayer.setPitch(pitch);
                voicePlayer.setVolume(volume);
                voicePlayer.setDistance(distance);
                voicePlayer.setShouldReverb(config.getBoolean(uuidStr + ".reverb", false));
            
                return voicePlayer;
            }
        });
    }

    @Override
    public CompletableFuture<Void> deleteVoicePlayer(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            synchronized (this) {
                FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
                // Nulling the root key removes the whole section. For an unknown UUID the contents
                // stay the same, but the file is still rewritten.
                config.set(uuid.toString(), null);
                try {
                    config.save(dataFile);
                } catch (IOException e) {
                    plugin.getLogger().severe("Failed to delete voice player data: " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
