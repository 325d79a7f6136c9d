package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's Messenger: the plug-in channels a plug-in sends and listens on.
 */
public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
}
