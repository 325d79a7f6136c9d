/*
 * Declares only four of Velocity ProxyServer's many methods.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Optional;
import java.util.UUID;

/**
 * Stand-in for Velocity's ProxyServer: the members ReferralX calls.
 */
public interface ProxyServer {
    ChannelRegistrar getChannelRegistrar();

    Scheduler getScheduler();

    Optional<Player> getPlayer(UUID uuid);

    Optional<RegisteredServer> getServer(String name);
}
