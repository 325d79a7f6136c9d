package org.bukkit;

/**
 * Stand-in for Bukkit's OfflinePlayer: a player the server has seen; the name is null when unknown.
 */
public interface OfflinePlayer {
    String getName();
}
