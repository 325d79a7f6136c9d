package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

/**
 * Stand-in for Velocity's PluginMessageEvent: a message that came in from a server or a player.
 * A handled result keeps the proxy from forwarding it.
 */
public final class PluginMessageEvent {
    private final Object source;
    private final MinecraftChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result;

    public PluginMessageEvent(Object source, MinecraftChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public Object getSource() {
        return source;
    }

    public MinecraftChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data;
    }

    public void setResult(ForwardResult result) {
        this.result = result;
    }

    public static final class ForwardResult {
        private static final ForwardResult HANDLED = new ForwardResult();

        private ForwardResult() {
        }

        public static ForwardResult handled() {
            return HANDLED;
        }
    }
}
