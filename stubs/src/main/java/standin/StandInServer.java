package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for a Minecraft server (Paper or Spigot), not the real thing: it loads a plug-in jar
 * as a server does and lets a person play it by typing lines, with --proxy NAME also playing a
 * Velocity proxy in front of it (see StandInProxy). Run it in the folder that serves as the
 * server folder:
 *
 *   java -jar stubs/target/referralx-stubs.jar target/ReferralX.jar [--proxy Survival]
 *
 * Lines: join NAME IP | quit NAME | NAME /command args | /command args | perm NAME NODE |
 * papi NAME TEXT | wait TICKS | stop. One main thread ticks 20 times a second and runs the
 * scheduled tasks and the typed lines in order; "wait" holds the next lines back for that many
 * ticks. Output: "[NAME] text" for a player's chat, "[console] text", "[dispatch] command" for a
 * command the server would run, and the plug-ins' log lines. Tests drive it through line() and
 * tick(), which advance ticks without waiting.
 */
public class StandInServer implements Server, PluginManager, Messenger, BukkitScheduler {
    /** Everything printed, in order. */
    public final List<String> output = new ArrayList<>();
    final File folder;
    StandInProxy proxy;
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    /** Every name that has joined, by UUID, kept in usercache.yml across restarts as a server does. */
    private final YamlConfiguration userCache;
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, PluginMessageListener> incoming = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Plugin placeholderApi = () -> "PlaceholderAPI";
    private JavaPlugin plugin;
    private long currentTick;
    private long waitUntil;
    private boolean interactive;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public StandInServer(File folder) {
        this.folder = folder;
        this.userCache = YamlConfiguration.loadConfiguration(new File(folder, "usercache.yml"));
        // Every log line, the plug-in's and the proxy's (SLF4J goes through java.util.logging),
        // is printed as "[logger] LEVEL: message".
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String thrown = record.getThrown() != null ? " - " + record.getThrown() : "";
                print("[" + record.getLoggerName() + "] " + record.getLevel() + ": "
                        + new SimpleFormatter().formatMessage(record) + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static void main(String[] args) throws Exception {
        File jar = null;
        String proxyName = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--proxy") && i + 1 < args.length) {
                proxyName = args[++i];
            } else {
                jar = new File(args[i]);
            }
        }
        if (jar == null) {
            System.err.println("Usage: java -jar referralx-stubs.jar PLUGIN.jar [--proxy SERVERNAME]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."));
        server.interactive = true;
        server.start(jar, proxyName);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println(e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            Thread.sleep(50);
            server.tick(1);
            String line;
            while (server.currentTick >= server.waitUntil && (line = lines.poll()) != null) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                server.line(line);
            }
        }
    }

    /** Starts the proxy first when proxyName is given, then loads and enables the plug-in. */
    public void start(File jar, String proxyName) throws Exception {
        if (proxyName != null) {
            proxy = new StandInProxy(this, proxyName);
            proxy.start(jar);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration description = YamlConfiguration.loadConfiguration(
                new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8));
        plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.getString("name")));
        Bukkit.setServer(this);
        print("Enabling " + description.getString("name") + " v" + description.getString("version"));
        plugin.onEnable();
    }

    /** Disables the plug-in, lets the messages in flight land, then stops the proxy. */
    public void stop() {
        plugin.onDisable();
        tick(1);
        if (proxy != null) {
            proxy.stop();
        }
    }

    /** Runs one typed line. */
    public void line(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            if (words[0].isEmpty()) {
                return;
            } else if (words[0].startsWith("/")) {
                dispatchCommand(console, line.trim().substring(1));
            } else if (words[0].equals("join") && words.length == 3) {
                if (proxy != null) {
                    proxy.join(words[1], words[2]);
                } else {
                    join(words[1], words[2]);
                }
            } else if (words[0].equals("quit") && getPlayerExact(words[1]) != null) {
                StandInPlayer player = getPlayerExact(words[1]);
                quit(player);
                if (proxy != null) {
                    proxy.quit(player.getUniqueId());
                }
            } else if (words[0].equals("perm") && words.length == 3) {
                getPlayerExact(words[1]).grants.add(words[2]);
            } else if (words[0].equals("papi") && words.length == 3) {
                print("[papi] " + PlaceholderAPI.setPlaceholders(getPlayerExact(words[1]), words[2]));
            } else if (words[0].equals("wait")) {
                if (interactive) {
                    waitUntil = currentTick + Long.parseLong(words[1]);
                } else {
                    tick(Long.parseLong(words[1]));
                }
            } else if (words.length >= 2 && words[1].startsWith("/") && getPlayerExact(words[0]) != null) {
                dispatchCommand(getPlayerExact(words[0]), line.trim().substring(words[0].length()).trim().substring(1));
            } else {
                print("Unknown line: " + line);
            }
        } catch (RuntimeException e) {
            print("Could not run line '" + line + "': " + e);
        }
    }

    /** Runs count ticks at once: the scheduled tasks that fall due, in order. */
    public void tick(long count) {
        for (long i = 0; i < count; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.cancelled || task.due > currentTick) {
                    continue;
                }
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                try {
                    task.run.run();
                } catch (RuntimeException e) {
                    print("Task threw " + e);
                }
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    /** The first run comes after delay ticks, at least one; a period of 0 or less runs once. */
    Task schedule(Runnable run, long delay, long period) {
        Task task = new Task(run, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    void print(String line) {
        synchronized (output) {
            output.add(line);
        }
        System.out.println(line);
        System.out.flush();
    }

    /** What a player reads: the text without its colour codes. */
    static String plain(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    StandInPlayer join(String name, String ip) {
        StandInPlayer player = new StandInPlayer(this, name, ip);
        online.put(player.getUniqueId(), player);
        userCache.set(player.getUniqueId().toString(), name);
        try {
            userCache.save(new File(folder, "usercache.yml"));
        } catch (IOException e) {
            print("Could not save usercache.yml: " + e);
        }
        fire(new PlayerJoinEvent(player));
        return player;
    }

    private void quit(StandInPlayer player) {
        fire(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        player.online = false;
    }

    private void fire(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        print("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
                    }
                }
            }
        }
    }

    /** A message the proxy sends to this server, handed on through a player who is here. */
    boolean deliverFromProxy(String channel, byte[] data) {
        if (online.isEmpty()) {
            return false;
        }
        schedule(() -> {
            PluginMessageListener listener = incoming.get(channel);
            if (listener != null && !online.isEmpty()) {
                listener.onPluginMessageReceived(channel, online.values().iterator().next(), data);
            }
        }, 1, 0);
        return true;
    }

    private StandInPlayer getPlayerExact(String name) {
        for (StandInPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        for (StandInPlayer player : online.values()) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return () -> userCache.getString(uuid.toString());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    /** A command declared in plugin.yml goes to its executor; any other is printed. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            print("[dispatch] " + commandLine);
            return false;
        }
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        if (name.equals(placeholderApi.getName())) {
            return placeholderApi;
        }
        return plugin != null && name.equals(plugin.getName()) ? plugin : null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin owner, String channel) {
    }

    @Override
    public void registerIncomingPluginChannel(Plugin owner, String channel, PluginMessageListener listener) {
        incoming.put(channel, listener);
    }

    @Override
    public void runTask(Plugin owner, Runnable task, long delay, long period) {
        schedule(task, delay, period);
    }
}
