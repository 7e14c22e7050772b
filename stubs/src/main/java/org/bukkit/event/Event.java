package org.bukkit.event;

import org.bukkit.Bukkit;

/** Stand-in for Bukkit's Event, with Paper's callEvent. */
public abstract class Event {
    public boolean callEvent() {
        Bukkit.getServer().getPluginManager().callEvent(this);
        return true;
    }
}
