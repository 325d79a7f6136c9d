package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/**
 * Stand-in for Bukkit's PluginMessageListener: gets what the proxy sends through a player.
 */
public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
