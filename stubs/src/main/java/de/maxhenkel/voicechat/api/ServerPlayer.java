package de.maxhenkel.voicechat.api;

import java.util.UUID;

/** Stand-in for the voice chat API's ServerPlayer. */
public record ServerPlayer(UUID getUuid) {
}
