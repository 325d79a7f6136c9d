package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

/**
 * Stand-in for Velocity's RegisteredServer: a backend server the proxy knows by name.
 */
public interface RegisteredServer {
    ServerInfo getServerInfo();

    /** Travels through a player on that server; false, and dropped, when nobody is there. */
    boolean sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data);
}
