package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * Stand-in for Velocity's PostLoginEvent.
 */
public final class PostLoginEvent {
    private final Player player;

    public PostLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
