package de.maxhenkel.voicechat.api;

import java.util.UUID;

/** Stand-in for the voice chat API's ServerPlayer. */
public class ServerPlayer {
    private final UUID uuid;

    public ServerPlayer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
