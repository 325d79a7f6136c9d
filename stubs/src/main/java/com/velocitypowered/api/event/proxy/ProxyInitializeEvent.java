package com.velocitypowered.api.event.proxy;

/**
 * Stand-in for Velocity's ProxyInitializeEvent.
 */
public final class ProxyInitializeEvent {
}
