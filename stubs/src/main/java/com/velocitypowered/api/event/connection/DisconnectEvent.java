/*
 * Holds only the player, unlike Velocity's DisconnectEvent, which also reports a login status.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * Stand-in for Velocity's DisconnectEvent.
 */
public final class DisconnectEvent {
    private final Player player;

    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
