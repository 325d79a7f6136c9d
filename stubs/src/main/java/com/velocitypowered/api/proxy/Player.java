package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;

/**
 * Stand-in for Velocity's Player: an Adventure Audience connected to the proxy.
 */
public interface Player extends Audience {
    UUID getUniqueId();

    String getUsername();

    InetSocketAddress getRemoteAddress();

    /** Empty while the player is on no server. */
    Optional<ServerConnection> getCurrentServer();
}
