package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in for Bukkit's World: a name and a UID made from it. */
public class World {
    private final String name;
    private final UUID uid;

    public World(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }
}
