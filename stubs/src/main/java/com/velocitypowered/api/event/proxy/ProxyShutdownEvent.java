package com.velocitypowered.api.event.proxy;

/**
 * Stand-in for Velocity's ProxyShutdownEvent.
 */
public final class ProxyShutdownEvent {
}
