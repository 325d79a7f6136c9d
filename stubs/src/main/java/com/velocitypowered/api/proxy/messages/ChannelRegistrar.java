package com.velocitypowered.api.proxy.messages;

/**
 * Stand-in for Velocity's ChannelRegistrar: the channels whose messages the proxy hands to plug-ins.
 */
public interface ChannelRegistrar {
    void register(MinecraftChannelIdentifier... identifiers);
}
