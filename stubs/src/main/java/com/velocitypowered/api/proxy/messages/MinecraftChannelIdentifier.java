package com.velocitypowered.api.proxy.messages;

/**
 * Stand-in for Velocity's MinecraftChannelIdentifier: a "namespace:name" channel, equal by its id.
 */
public final class MinecraftChannelIdentifier {
    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    /**
     * Accepts any string, unlike Velocity, which rejects an id without a colon.
     */
    public static MinecraftChannelIdentifier from(String id) {
        return new MinecraftChannelIdentifier(id);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MinecraftChannelIdentifier && ((MinecraftChannelIdentifier) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
