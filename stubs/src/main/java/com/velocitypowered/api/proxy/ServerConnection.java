package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

/**
 * Stand-in for Velocity's ServerConnection: a player's connection to one backend server.
 */
public interface ServerConnection {
    ServerInfo getServerInfo();
}
