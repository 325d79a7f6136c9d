package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A player on the stand-in server. The UUID comes from the name, as on an offline-mode server,
 * so the same name gets the same UUID after a restart; permissions are the nodes granted with
 * "perm".
 */
class StandInPlayer implements Player {
    final Set<String> grants = new HashSet<>();
    boolean online = true;
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;

    StandInPlayer(StandInServer server, String name, String ip) {
        this.server = server;
        this.name = name;
        this.uuid = offlineUuid(name);
        try {
            this.address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an address: " + ip);
        }
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + StandInServer.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return grants.contains(permission);
    }

    /** Reaches the proxy on the next tick; with no proxy in front, nobody reads it. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (server.proxy != null) {
            server.schedule(() -> server.proxy.fromServer(uuid, channel, message), 1, 0);
        }
    }
}
