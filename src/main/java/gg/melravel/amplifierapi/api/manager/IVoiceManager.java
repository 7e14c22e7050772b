package gg.melravel.amplifierapi.api.manager;

import gg.melravel.amplifierapi.api.data.IVoicePlayer;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface IVoiceManager {

    /**
     * Saves every loaded player, releases the audio resources and closes the storage once the
     * saves are done.
     */
    void cleanup();

    /**
     * The player's settings: the loaded ones, or those in storage, or new defaults.
     */
    CompletableFuture<IVoicePlayer> fetchOrCreateVoicePlayer(Player player);

    IVoicePlayer getVoicePlayer(UUID uuid);

    IVoicePlayer getVoicePlayer(Player player);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void playSound(Location location, byte[] data);

    void playSound(Location location, byte[] data, float volume);

    void playSound(Location location, byte[] data, float volume, float distance);

    /**
     * A distance of -1 plays the sound to every connected player.
     */
    void playSound(Location location, byte[] data, float volume, float pitch, float distance);
}
