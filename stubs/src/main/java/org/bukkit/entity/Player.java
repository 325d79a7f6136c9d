/*
 * Offers only getters and plug-in messaging; Bukkit's Player has many more methods.
 */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's Player: the members ReferralX calls.
 */
public interface Player extends CommandSender, OfflinePlayer {
    UUID getUniqueId();

    InetSocketAddress getAddress();

    boolean isOnline();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
