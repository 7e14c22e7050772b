package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for Bukkit's Player, with Paper's getX/getY/getZ and sendActionBar. The UUID is made
 * from the name as an offline-mode server does; the action bar is printed when it changes.
 */
public class Player extends CommandSender {
    private final UUID uniqueId;
    private final Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online = true;
    private String actionBar;

    public Player(String name, Location location) {
        super(name, false);
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public double getX() {
        return location.getX();
    }

    public double getY() {
        return location.getY();
    }

    public double getZ() {
        return location.getZ();
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Always true here, where Bukkit gives false for a player hidden from this one.
     */
    public boolean canSee(Player player) {
        return true;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void sendActionBar(Component message) {
        String text = MiniMessage.miniMessage().serialize(message);
        // Repeated identical text is not shown again here, where Paper sends every call to the
        // client.
        if (!text.equals(actionBar)) {
            actionBar = text;
            show("action bar", text);
        }
    }
}
