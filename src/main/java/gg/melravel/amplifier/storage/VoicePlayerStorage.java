package gg.melravel.amplifier.storage;

import gg.melravel.amplifier.data.VoicePlayer;
import gg.melravel.amplifierapi.api.data.IVoicePlayer;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * initialize must complete before the other calls, and close, which releases what initialize
 * opened, comes after the last of them. loadVoicePlayer completes with null for an unknown UUID.
 */
public interface VoicePlayerStorage {
    CompletableFuture<Void> saveVoicePlayer(VoicePlayer voicePlayer);
    CompletableFuture<IVoicePlayer> loadVoicePlayer(UUID uuid);
    CompletableFuture<Void> deleteVoicePlayer(UUID uuid);
    CompletableFuture<Void> initialize();
    default void close() {
    }
}
