package de.maxhenkel.voicechat.api;

import org.bukkit.World;

/** Stand-in for the voice chat API's ServerLevel, wrapping a world. */
public record ServerLevel(World world) {
}
