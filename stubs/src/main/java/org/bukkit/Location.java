package org.bukkit;

/** Stand-in for Bukkit's Location: a world and a position. */
public record Location(World getWorld, double getX, double getY, double getZ) {
    @Override
    public String toString() {
        return "Location{world=" + getWorld.getName() + ",x=" + getX + ",y=" + getY + ",z=" + getZ + "}";
    }
}
