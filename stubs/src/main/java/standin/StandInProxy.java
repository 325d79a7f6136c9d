/*
 * Events reach only the main class's public @Subscribe methods, through reflection and in
 * getMethods order with no post order; Velocity also delivers them to other listener objects a
 * plug-in registers.
 */
package standin;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a Velocity proxy, not the real thing: it reads velocity-plugin.json from the jar,
 * builds the main class with Guice as the proxy does, and delivers its @Subscribe events. One
 * backend, the stand-in server, is registered under the given name. Plug-in messages cross both
 * ways, each on the receiving side's next tick; its scheduler runs on the same ticks.
 */
class StandInProxy implements ProxyServer, ChannelRegistrar, Scheduler, RegisteredServer {
    private final StandInServer backend;
    private final ServerInfo info;
    private final Map<UUID, ProxyPlayer> players = new LinkedHashMap<>();
    private final Set<MinecraftChannelIdentifier> channels = new HashSet<>();
    private Object plugin;

    StandInProxy(StandInServer backend, String name) {
        this.backend = backend;
        this.info = new ServerInfo(name);
    }

    void start(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration description = YamlConfiguration.loadConfiguration(
                new InputStreamReader(loader.findResource("velocity-plugin.json").openStream(), StandardCharsets.UTF_8));
        String id = description.getString("id");
        Path dataDirectory = new File(backend.folder, "proxy/plugins/" + id).toPath();
        // Only ProxyServer, the SLF4J logger and the data directory are bound; Velocity also
        // injects types such as PluginContainer and PluginManager, so a constructor that asks for
        // those fails here.
        Injector injector = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(org.slf4j.Logger.class).toInstance(LoggerFactory.getLogger(id + " (proxy)"));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        });
        plugin = injector.getInstance(loader.loadClass(description.getString("main")));
        fire(new ProxyInitializeEvent());
    }

    void stop() {
        fire(new ProxyShutdownEvent());
    }

    /** Login, the connection to the backend, then the backend's own join. */
    void join(String name, String ip) {
        StandInPlayer onBackend = new StandInPlayer(backend, name, ip);
        ProxyPlayer player = new ProxyPlayer(backend, name, onBackend.getUniqueId(), onBackend.getAddress(), info);
        players.put(player.getUniqueId(), player);
        // Only these two events fire; Velocity also fires events such as LoginEvent and
        // ServerPreConnectEvent around them.
        fire(new PostLoginEvent(player));
        fire(new ServerConnectedEvent(player, this));
        backend.join(name, ip);
    }

    /** Called after the backend's own quit. */
    void quit(UUID uuid) {
        ProxyPlayer player = players.remove(uuid);
        if (player != null) {
            fire(new DisconnectEvent(player));
        }
    }

    /**
     * A message the backend sent through one of its players. Only a registered channel reaches
     * the plug-in; any other would go on to the player's client.
     */
    void fromServer(UUID via, String channel, byte[] data) {
        ProxyPlayer player = players.get(via);
        MinecraftChannelIdentifier identifier = MinecraftChannelIdentifier.from(channel);
        if (player != null && channels.contains(identifier)) {
            fire(new PluginMessageEvent(player.getCurrentServer().get(), identifier, data));
        }
    }

    private void fire(Object event) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    backend.print("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
                }
            }
        }
    }

    @Override
    public boolean sendPluginMessage(MinecraftChannelIdentifier identifier, byte[] data) {
        return backend.deliverFromProxy(identifier.getId(), data);
    }

    @Override
    public ServerInfo getServerInfo() {
        return info;
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return name.equalsIgnoreCase(info.getName()) ? Optional.of(this) : Optional.empty();
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public void register(MinecraftChannelIdentifier... identifiers) {
        channels.addAll(Arrays.asList(identifiers));
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    /** Durations are counted in ticks of 50 ms; the first run comes on the next tick. */
    @Override
    public TaskBuilder buildTask(Object owner, Runnable task) {
        return new TaskBuilder() {
            private long period;

            @Override
            public TaskBuilder repeat(Duration every) {
                // Unlike Velocity's exact durations, the period is cut down to whole ticks: 120 ms
                // becomes 2 ticks (100 ms), and 30 ms becomes the minimum of 1 tick.
                period = Math.max(1, every.toMillis() / 50);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                // Tasks run on the backend's main thread, where Velocity runs them on its own
                // scheduler threads.
                return backend.schedule(task, 1, period);
            }
        };
    }
}
