/*
 * The server connection exists from construction on, so getCurrentServer is never empty, as
 * Velocity's can be before a player connects.
 */
package standin;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * A player on the stand-in proxy, connected to its one backend. Chat prints like the backend's.
 */
class ProxyPlayer implements Player {
    private final StandInServer out;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final ServerConnection connection;

    ProxyPlayer(StandInServer out, String name, UUID uuid, InetSocketAddress address, ServerInfo backend) {
        this.out = out;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.connection = () -> backend;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return address;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return Optional.of(connection);
    }

    @Override
    public void sendMessage(Component message) {
        out.print("[" + name + "] " + StandInServer.plain(LegacyComponentSerializer.legacySection().serialize(message)));
    }
}
