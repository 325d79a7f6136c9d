/*
 * Runs a referral system on a Velocity proxy, keeping player data in a database through
 * DatabaseManager and exchanging colon-separated text messages with backend servers over the
 * referralx:sync channel. At proxy start the YAML config is loaded, the database is connected, the
 * channel is registered, and a five-minute playtime save task begins. Login and disconnect events
 * fill and empty two UUID-keyed caches (join time and IP) that the referral checks and playtime
 * saves read. Backend servers send FIND_CODE, PROCESS_REFERRAL, UPDATE_DATA and REQUEST_DATA. The
 * proxy answers with code lookup results, SYNC_DATA snapshots and GIVE_REWARDS requests.
 */
package com.example.referralx.velocity;

import com.example.referralx.database.DatabaseManager;
import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

@Plugin(id = "referralx", name = "ReferralX", 
        version = "1.4.0-VELOCITY-MINIMESSAGE", 
        description = "COMPLETE referral system with Velocity proxy support, MySQL database, time limits, IP tracking and MiniMessage formatting", 
        authors = {"ExampleAuthor"})
public class ReferralXVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Set by loadConfiguration and read by initializeDatabase for the connection settings. If
    // loading throws before a node is assigned, it stays null and initializeDatabase fails inside
    // its own try block.
    private ConfigurationNode config;
    // Null until initializeDatabase runs and stays null if construction throws; most paths test
    // both null and isConnected before use, so a failed connection makes them log and skip work.
    private DatabaseManager database;
    
    // Cache pentru playtime si date jucatori
    private Map<UUID, Long> playerJoinTimes = new ConcurrentHashMap<>();
    // Both caches are written on login and cleared on disconnect, and are also touched by the
    // scheduler thread during periodic saves, hence ConcurrentHashMap. A missing IP entry makes
    // every referral check skip the per-IP limit.
    private Map<UUID, String> playerIPs = new ConcurrentHashMap<>();
    
    // Config values
    private int maxReferralsPerPlayer = 5;
    // Passed to isPlayerEligibleToRefer and echoed to backends in SYNC_DATA; loadConfiguration
    // overwrites it with the configured value, using the same default of 24.
    private long referralTimeLimit = 24; // hours
    // Passed as the cap to canIPMakeReferral in lookups, referral processing and SYNC_DATA.
    private int maxReferralsPerIP = 3; // Maximum referrals per IP
    // Only gates extra log lines; no behaviour changes with it.
    private boolean debugMode = false;
    private boolean logReferralAttempts = true;
    private boolean logIPTracking = true;
    // Chooses the MiniMessage path in sendFormattedMessage; otherwise messages are sent as plain
    // coloured components.
    private boolean enableMiniMessage = false; // Enable MiniMessage formatting
    // Used in both directions: incoming messages on any other channel are ignored, and every reply
    // and push to a backend uses this channel.
    private static final MinecraftChannelIdentifier SYNC_CHANNEL =
        MinecraftChannelIdentifier.from("referralx:sync");
    // Names of backend servers that get SYNC_DATA on connect and GIVE_REWARDS after a referral;
    // filled only in loadConfiguration during initialization.
    private Set<String> enabledServers = new HashSet<>();
    // Kept so shutdown can cancel the repeating save before the final save and disconnect.
    private ScheduledTask saveTask;
    // Stays null when the first connection attempt fails, so in that case no reconnect attempts
    // are ever scheduled.
    private ScheduledTask reconnectTask;
    
    // MiniMessage instance
    private MiniMessage miniMessage;
    private LegacyComponentSerializer legacySerializer;

    @Inject
    public ReferralXVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        // Shared parser for sendFormattedMessage when MiniMessage formatting is enabled.
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacyAmpersand();
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Creeaza directorul de date
        dataDirectory.toFile().mkdirs();
        
        // Configuration must load first because initializeDatabase reads the database section from
        // config, and the referral limits must be set before any message is handled.
        loadConfiguration();
        initializeDatabase();
        
        // Register the plugin channel
        server.getChannelRegistrar().register(SYNC_CHANNEL);
        
        // Start periodic save task
        startPeriodicSaveTask();
        
        logger.info("ReferralX Velocity v1.4.0 with ADVANCED FEATURES + MINIMESSAGE LOADED!");
        logger.info("Enabled servers: " + enabledServers);
        logger.info("Referral time limit: " + referralTimeLimit + " hours");
        logger.info("Max referrals per IP: " + maxReferralsPerIP);
        logger.info("Max referrals per player: " + maxReferralsPerPlayer);
        logger.info("MiniMessage formatting: " + (enableMiniMessage ? "ENABLED" : "DISABLED"));
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Cancel save task
        if (saveTask != null) {
            saveTask.cancel();
        }
        // Likewise the reconnect check, so it cannot reopen the connection closed below.
        if (reconnectTask != null) {
            reconnectTask.cancel();
        }
        
        // Salveaza toate datele inainte de shutdown
        saveAllPlaytimes();
        
        // Disconnecting comes after saveAllPlaytimes so the final session writes still have an
        // open connection.
        if (database != null) {
            database.disconnect();
        }
        
        logger.info("ReferralX Velocity saved all data and shut down!");
    }

    // The join time and IP are cached before any database call, so even with the database down the
    // join time survives; once it reconnects, the next save counts the whole span since login.
    @Subscribe
    public void onPlayerLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String ipAddress = getPlayerIP(player);
        
        // Inregistreaza timpul de join si IP
        playerJoinTimes.put(uuid, System.currentTimeMillis());
        playerIPs.put(uuid, ipAddress);
        
        if (logIPTracking) {
            logger.info("Player " + player.getUsername() + " connected from IP: " + ipAddress);
        }
        
        // Asigura-te ca jucatorul exista in baza de date
        if (database != null && database.isConnected()) {
            // Receives the IP cached above; the getPlayerData call that follows only feeds the
            // debug logging.
            database.ensurePlayerExists(uuid, ipAddress);
            
            // Preincarca datele si logheaza starea
            DatabaseManager.PlayerData data = database.getPlayerData(uuid);
            if (data != null && debugMode) {
                logger.info("LOADED PLAYER " + player.getUsername() + " with code " + data.code);
                logger.info("Player eligibility check - Time limit: " + referralTimeLimit + "h");
                if (data.mojangFirstJoin > 0) {
                    // Integer division truncates to whole hours: 5,400,000 ms since first join
                    // gives 1, not 1.5.
                    long hoursSinceFirst = (System.currentTimeMillis() - data.mojangFirstJoin) / (1000 * 60 * 60);
                    logger.info("Hours since Mojang first join: " + hoursSinceFirst);
                }
            }
        } else {
            logger.warn("Database not connected! Player data may not be saved.");
        }
    }

    // The session must be saved before the join time is removed, since savePlayerSessionTime
    // returns early when no join time is cached.
    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        // Salveaza playtime-ul final
        savePlayerSessionTime(uuid);
        
        // Sterge din cache
        playerJoinTimes.remove(uuid);
        // Removed after saving; the replace inside savePlayerSessionTime cannot re-add an entry
        // that is already gone.
        playerIPs.remove(uuid);
    }

    // Servers outside enabledServers never get a SYNC_DATA push on connect, though a backend can
    // still ask with REQUEST_DATA.
    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        String serverName = event.getServer().getServerInfo().getName();
        
        // Trimite datele complete (dar DOAR pe serverele din lista)
        if (enabledServers.contains(serverName)) {
            sendCompleteDataToServer(player, event.getServer());
            
            if (debugMode) {
                logger.info("SENT COMPLETE DATA to " + serverName + " for " + player.getUsername());
            }
        }
    }

    // Protocol: fields separated by colons, command first. Marking the event handled happens
    // before the source check, so a message on this channel sent by a player client is consumed
    // without being forwarded and then ignored. Bad UUIDs or numbers thrown by any handler are
    // caught and logged below.
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!event.getIdentifier().equals(SYNC_CHANNEL)) {
            return;
        }
        
        // Handle the message
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        
        // Only backend servers may send commands on this channel
        if (!(event.getSource() instanceof ServerConnection)) {
            return;
        }
        
        try {
            // Decoded with the platform default charset, matching getBytes in sendMessageToServer.
            String message = new String(event.getData());
            if (debugMode) {
                logger.info("RECEIVED MESSAGE: " + message);
            }
            
            // String.split drops trailing empty fields, so "FIND_CODE:srv:uuid:" yields three
            // parts and handleFindCode rejects it on its length check. A length of zero arises
            // only when the message is made up solely of colons.
            String[] parts = message.split(":");
            if (parts.length == 0) return;
            
            String command = parts[0];
            
            switch (command) {
                case "FIND_CODE":
                    handleFindCode(parts);
                    break;
                case "PROCESS_REFERRAL":
                    handleProcessReferral(parts);
                    break;
                case "UPDATE_DATA":
                    handleUpdateData(parts);
                    break;
                case "REQUEST_DATA":
                    handleRequestData(parts);
                    break;
                default:
                    if (debugMode) {
                        logger.warn("Unknown command: " + command);
                    }
                    break;
            }
            
        } catch (Exception e) {
            logger.error("Error processing plugin message", e);
        }
    }

    // Format REQUEST_DATA:serverName:uuid. The server name picks the reply target; if the player
    // is offline or the name is not registered, nothing is sent. No enabledServers check applies
    // here.
    private void handleRequestData(String[] parts) {
        if (parts.length < 3) return;
        
        String serverId = parts[1];
        UUID playerUUID = UUID.fromString(parts[2]);
        
        // Find the player on the proxy
        Player player = server.getPlayer(playerUUID).orElse(null);
        if (player == null) return;
        
        // Send data to the specified server
        RegisteredServer targetServer = server.getServer(serverId).orElse(null);
        if (targetServer == null) return;
        
        sendCompleteDataToServer(player, targetServer);
        
        if (debugMode) {
            logger.info("SENT REQUESTED DATA to " + serverId + " for " + player.getUsername());
        }
    }

    // Format FIND_CODE:serverName:uuid:code. Checks run in order: referral time window, per-IP
    // limit, then code ownership; the first failure sends its reply and stops. Every reply repeats
    // the uuid and code so the backend can match it to the request.
    private void handleFindCode(String[] parts) {
        if (parts.length < 4) return;
        
        String serverId = parts[1];
        String playerUUIDStr = parts[2];
        // Upper-casing makes the lookup ignore the case the player typed: "abc12" is searched as
        // "ABC12".
        String code = parts[3].toUpperCase();
        UUID playerUUID = UUID.fromString(playerUUIDStr);
        
        // Find the player on the proxy
        Player player = server.getPlayer(playerUUID).orElse(null);
        if (player == null) return;
        
        // Get the server
        RegisteredServer targetServer = server.getServer(serverId).orElse(null);
        if (targetServer == null) return;
        
        if (logReferralAttempts) {
            logger.info("REFERRAL ATTEMPT: " + player.getUsername() + " trying to use code " + code);
        }
        
        // VERIFICARE CRITICA: Jucatorul poate refera in limita de timp?
        if (!database.isPlayerEligibleToRefer(playerUUID, referralTimeLimit)) {
            // Reply format TIME_EXPIRED:uuid:code; the IP and not-found replies follow the same
            // three-field shape.
            String response = "TIME_EXPIRED:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);
            logger.info("BLOCKED REFERRAL - TIME EXPIRED: " + playerUUID + " tried to use code " + code);
            return;
        }
        
        // VERIFICARE IMPORTANTA: IP-ul jucatorului poate face referral?
        String playerIP = playerIPs.get(playerUUID);
        // With no cached IP the limit check is skipped and the lookup continues.
        if (playerIP != null && !database.canIPMakeReferral(playerIP, maxReferralsPerIP)) {
            String response = "IP_LIMIT_REACHED:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);
            if (logIPTracking) {
                logger.info("BLOCKED REFERRAL - IP LIMIT: " + playerUUID + " (IP: " + playerIP + ") tried to use code " + code);
            }
            return;
        }
        
        // Search in database
        UUID codeOwner = null;
        // With the database down, codeOwner stays null and the player gets CODE_NOT_FOUND.
        if (database != null && database.isConnected()) {
            codeOwner = database.getCodeOwner(code);
        }
        
        if (codeOwner != null) {
            // Code found! Check if it's not the player's own code
            if (codeOwner.equals(playerUUID)) {
                String response = "CODE_NOT_FOUND:" + playerUUIDStr + ":" + code;
                sendMessageToServer(player, targetServer, response);
                logger.info("BLOCKED SELF-REFERRAL: " + playerUUID + " tried to use their own code " + code);
                return;
            }
            
            // The only reply with a fourth field, the owner's UUID.
            String response = "CODE_FOUND:" + playerUUIDStr + ":" + code + ":" + codeOwner;
            sendMessageToServer(player, targetServer, response);
            if (debugMode) {
                logger.info("FOUND CODE " + code + " owned by " + codeOwner + " for " + playerUUID);
            }
        } else {
            // Code not found
            String response = "CODE_NOT_FOUND:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);
            if (debugMode) {
                logger.info("CODE NOT FOUND: " + code + " for " + playerUUID);
            }
        }
    }

    // Format PROCESS_REFERRAL:serverName:referredUuid:referrerUuid. The time and IP checks from
    // handleFindCode run again, plus already-referred and referrer-cap checks. Every rejection is
    // only logged; no reply goes back to the backend. The server name is stored with the referral,
    // not used to route messages.
    private void handleProcessReferral(String[] parts) {
        if (parts.length < 4) return;
        
        String serverId = parts[1];
        UUID referredUUID = UUID.fromString(parts[2]);
        UUID referrerUUID = UUID.fromString(parts[3]);
        
        // Double-check self-referral prevention
        if (referredUUID.equals(referrerUUID)) {
            logger.warn("Player tried to refer themselves: " + referredUUID);
            return;
        }
        
        // VERIFICARI CRITICE pentru procesarea referral-ului
        if (database != null && database.isConnected()) {
            // 1. Verifica daca jucatorul poate refera (limita de timp)
            if (!database.isPlayerEligibleToRefer(referredUUID, referralTimeLimit)) {
                logger.warn("Player not eligible to refer (time expired): " + referredUUID);
                return;
            }
            
            // 2. Verifica IP-ul jucatorului care refera
            String referredIP = playerIPs.get(referredUUID);
            // May be null when the referrer is offline; it is still passed to processReferral,
            // which stores both IPs.
            String referrerIP = playerIPs.get(referrerUUID);
            
            // The limit applies to the referred player's IP, as in handleFindCode.
            if (referredIP != null && !database.canIPMakeReferral(referredIP, maxReferralsPerIP)) {
                if (logIPTracking) {
                    logger.warn("IP limit reached for referred player: " + referredUUID + " (IP: " + referredIP + ")");
                }
                return;
            }
            
            // 3. Verifica daca jucatorul a fost deja referit
            DatabaseManager.PlayerData referredData = database.getPlayerData(referredUUID);
            if (referredData != null && referredData.hasBeenReferred) {
                logger.warn("Player already referred: " + referredUUID);
                return;
            }
            
            // 4. Verifica limita de referrals pentru referrer
            DatabaseManager.PlayerData referrerData = database.getPlayerData(referrerUUID);
            // With the default cap of 5, a referrer with 5 referrals is refused and one with 4 is
            // allowed; missing referrer data skips this check.
            if (referrerData != null && referrerData.referralsMade >= maxReferralsPerPlayer) {
                logger.warn("Referrer reached max referrals: " + referrerUUID);
                return;
            }
            
            // Process the referral in database (include IP tracking)
            boolean success = database.processReferral(referredUUID, referrerUUID, serverId, referredIP, referrerIP);
            
            // Only online players are notified, and each reward request goes to that player's
            // current server, and only if it is in enabledServers.
            if (success) {
                // Notify players with formatted messages
                Player referred = server.getPlayer(referredUUID).orElse(null);
                Player referrer = server.getPlayer(referrerUUID).orElse(null);
                
                if (referred != null) {
                    sendFormattedMessage(referred, "✅ Successfully used referral code!", NamedTextColor.GREEN);
                    sendRewardsToServer(referred, "REFERRED_PLAYER");
                }
                
                if (referrer != null) {
                    // Falls back to "Someone" when the referred player has already left the proxy.
                    String message = "🎉 " + (referred != null ? referred.getUsername() : "Someone") + " used your referral code!";
                    sendFormattedMessage(referrer, message, NamedTextColor.GOLD);
                    sendRewardsToServer(referrer, "REFERRER");
                }
                
                if (logReferralAttempts) {
                    logger.info("PROCESSED REFERRAL: " + referredUUID + " referred by " + referrerUUID + 
                              " (IPs: " + referredIP + " <- " + referrerIP + ")");
                }
            } else {
                logger.warn("Failed to process referral in database");
            }
        } else {
            logger.warn("Database not connected! Cannot process referral.");
        }
    }

    // Needs at least five fields but reads only index 2 (UUID) and index 3 (playtime). The
    // playtime replaces the stored total rather than being added to it, as savePlayerSessionTime
    // also passes a full total. That total covers the session up to now, so the join time moves
    // to now and the next save adds only the time after it.
    private void handleUpdateData(String[] parts) {
        if (parts.length < 5) return;
        
        UUID playerUUID = UUID.fromString(parts[2]);
        // A non-numeric playtime throws NumberFormatException, which onPluginMessage catches and
        // logs; nothing is written.
        long playtime = Long.parseLong(parts[3]);
        
        if (database != null && database.isConnected()) {
            database.updatePlayerPlaytime(playerUUID, playtime);
            playerJoinTimes.replace(playerUUID, System.currentTimeMillis());
        }
    }

    // Sends nothing if the database is down or the player has no row. Otherwise the current
    // session is saved first, so the playtime sent includes time up to this moment.
    private void sendCompleteDataToServer(Player player, RegisteredServer targetServer) {
        UUID uuid = player.getUniqueId();
        
        if (database != null && database.isConnected()) {
            DatabaseManager.PlayerData data = database.getPlayerData(uuid);
            
            if (data == null) {
                logger.warn("No data found for player " + uuid);
                return;
            }
            
            // Calculeaza si adauga playtime-ul curent
            savePlayerSessionTime(uuid);
            // Re-read because the object fetched above still holds the total from before
            // savePlayerSessionTime added the session.
            data = database.getPlayerData(uuid); // Get updated data
            
            // Check eligibility
            boolean eligible = database.isPlayerEligibleToRefer(uuid, referralTimeLimit);
            String playerIP = playerIPs.get(uuid);
            // With no cached IP the player is reported as able to refer.
            boolean ipCanRefer = playerIP == null || database.canIPMakeReferral(playerIP, maxReferralsPerIP);
            
            // SYNC_DATA:uuid:code:referrals:referred_status:playtime:eligible:ip_can_refer:time_limit:max_ip_refs
            String message = "SYNC_DATA:" + uuid + ":" + 
                           data.code + ":" + 
                           data.referralsMade + ":" + 
                           data.hasBeenReferred + ":" + 
                           data.totalPlaytime + ":" +
                           eligible + ":" +
                           ipCanRefer + ":" +
                           referralTimeLimit + ":" +
                           maxReferralsPerIP;
            
            sendMessageToServer(player, targetServer, message);
            
        } else {
            logger.warn("Database not connected! Cannot send data to server.");
        }
    }

    // Targets the player's current server, not the server that sent PROCESS_REFERRAL. With no
    // database row, the message has only three fields: GIVE_REWARDS:uuid:type.
    private void sendRewardsToServer(Player player, String rewardType) {
        String serverName = player.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null);
        if (serverName == null || !enabledServers.contains(serverName)) return;
        
        RegisteredServer targetServer = server.getServer(serverName).orElse(null);
        if (targetServer == null) return;
        
        UUID uuid = player.getUniqueId();
        DatabaseManager.PlayerData data = database != null ? database.getPlayerData(uuid) : null;
        
        String rewardTier = "default";
        String rewardInfo = "";
        
        if (data != null) {
            // Calculeaza orele de playtime
            long playtimeHours = data.totalPlaytime / 3600000;
            rewardInfo = ":" + playtimeHours;
        }
        
        // GIVE_REWARDS:uuid:type:playtime_hours
        String message = "GIVE_REWARDS:" + uuid + ":" + rewardType + rewardInfo;
        sendMessageToServer(player, targetServer, message);
        
        if (debugMode) {
            logger.info("Sent reward request to " + serverName + " for " + player.getUsername() + " - Type: " + rewardType);
        }
    }

    // Sends to the server itself, not through the player. Failures are logged and swallowed, so
    // callers carry on as if the message had gone out.
    private void sendMessageToServer(Player player, RegisteredServer targetServer, String message) {
        try {
            targetServer.sendPluginMessage(SYNC_CHANNEL, message.getBytes());
            if (debugMode) {
                logger.debug("SENT TO " + targetServer.getServerInfo().getName() + ": " + message);
            }
        } catch (Exception e) {
            logger.error("Failed to send message to server", e);
        }
    }
    
    /**
     * Send a formatted message to a player using MiniMessage if enabled
     */
    private void sendFormattedMessage(Player player, String message, NamedTextColor color) {
        if (enableMiniMessage) {
            try {
                Component component = miniMessage.deserialize("<color:" + color.asHexString() + ">" + message + "</color>");
                player.sendMessage(component);
            } catch (Exception e) {
                player.sendMessage(Component.text(message).color(color));
            }
        } else {
            player.sendMessage(Component.text(message).color(color));
        }
    }

    // Adds the time since the join time, or since the last save, to the stored total, then moves
    // the join time to now. This way repeated saves never count the same span twice. Example:
    // stored 600,000 ms, join time 300,000 ms ago, saves 900,000 and resets.
    // Synchronized, so a periodic save and a disconnect or server-connect save never add the same
    // span twice.
    private synchronized void savePlayerSessionTime(UUID uuid) {
        Long joinTime = playerJoinTimes.get(uuid);
        // An untracked player or unavailable database leaves the join time untouched, so the
        // unsaved span keeps growing and is counted at the next successful save.
        if (joinTime == null || database == null || !database.isConnected()) return;
        
        try {
            // Get current playtime from database
            DatabaseManager.PlayerData data = database.getPlayerData(uuid);
            // Without a stored row nothing is written and the join time is not moved.
            if (data != null) {
                // Calculate session time and add to existing playtime
                long sessionTime = System.currentTimeMillis() - joinTime;
                long newTotal = data.totalPlaytime + sessionTime;
                
                // Save to database
                database.updatePlayerPlaytime(uuid, newTotal);
                
                // Update join time for next save; replace does not put back the entry of a player
                // who disconnected meanwhile
                playerJoinTimes.replace(uuid, System.currentTimeMillis());
            }
        } catch (Exception e) {
            logger.error("Error saving session time for " + uuid, e);
        }
    }

    // ConcurrentHashMap key sets are weakly consistent, so players joining or leaving during the
    // loop cause no ConcurrentModificationException; a player removed mid-loop is skipped by the
    // null check in savePlayerSessionTime.
    private void saveAllPlaytimes() {
        for (UUID uuid : playerJoinTimes.keySet()) {
            savePlayerSessionTime(uuid);
        }
    }

    // Runs on a scheduler thread, concurrently with event handlers, which is why
    // savePlayerSessionTime is synchronized.
    private void startPeriodicSaveTask() {
        // Save every 5 minutes
        saveTask = server.getScheduler().buildTask(this, this::saveAllPlaytimes)
            .repeat(java.time.Duration.ofMinutes(5))
            .schedule();
        
        logger.info("Started periodic save task (every 5 minutes)");
    }

    // Host address text only, without the port, so several connections from one address share one
    // IP key.
    private String getPlayerIP(Player player) {
        return player.getRemoteAddress().getAddress().getHostAddress();
    }

    // On first run it builds a default tree and writes it to config.yml; in both cases the fields
    // are then read back with built-in defaults for missing keys. An exception is logged and the
    // fields keep their previous values, which at startup are the field initializers.
    private void loadConfiguration() {
        try {
            File configFile = new File(dataDirectory.toFile(), "config.yml");
            
            if (!configFile.exists()) {
                YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .file(configFile)
                    .build();
                config = loader.createNode();
                
                // Default config values
                config.node("enabledServers").setList(String.class, Arrays.asList("SurvivalBW", "Survival"));
                config.node("database", "host").set("localhost");
                config.node("database", "port").set(3306);
                config.node("database", "database").set("referralx");
                config.node("database", "username").set("root");
                config.node("database", "password").set("your_password");
                config.node("referral", "maxReferralsPerPlayer").set(5);
                config.node("referral", "referralTimeLimit").set(24); // hours
                config.node("referral", "maxReferralsPerIP").set(3); // Max referrals per IP
                config.node("enableMiniMessage").set(false); // Enable MiniMessage formatting
                config.node("logging", "debug").set(false);
                config.node("logging", "logReferralAttempts").set(true);
                config.node("logging", "logIPTracking").set(true);
                
                loader.save(config);
                logger.info("Created default config");
            } else {
                YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .file(configFile)
                    .build();
                config = loader.load();
            }
            
            // Load values
            List<String> servers = config.node("enabledServers").getList(String.class, Arrays.asList("SurvivalBW", "Survival"));
            // Cleared before adding so the set holds exactly the configured names.
            enabledServers.clear();
            enabledServers.addAll(servers);
            
            maxReferralsPerPlayer = config.node("referral", "maxReferralsPerPlayer").getInt(5);
            referralTimeLimit = config.node("referral", "referralTimeLimit").getLong(24);
            maxReferralsPerIP = config.node("referral", "maxReferralsPerIP").getInt(3);
            enableMiniMessage = config.node("enableMiniMessage").getBoolean(false);
            debugMode = config.node("logging", "debug").getBoolean(false);
            logReferralAttempts = config.node("logging", "logReferralAttempts").getBoolean(true);
            logIPTracking = config.node("logging", "logIPTracking").getBoolean(true);
            
        } catch (Exception e) {
            logger.error("Could not load configuration!", e);
        }
    }
    
    // If connect returns false, database stays non-null but disconnected, so handlers with
    // isConnected checks log and skip, and no reconnect task is scheduled.
    private void initializeDatabase() {
        try {
            String host = config.node("database", "host").getString("localhost");
            int port = config.node("database", "port").getInt(3306);
            String dbName = config.node("database", "database").getString("referralx");
            String username = config.node("database", "username").getString("root");
            String password = config.node("database", "password").getString("password");
            
            database = new DatabaseManager(host, port, dbName, username, password, logger);
            
            if (database.connect()) {
                logger.info("Successfully connected to MySQL database!");
                
                // Set up periodic connection check
                reconnectTask = server.getScheduler().buildTask(this, () -> {
                    if (!database.isConnected()) {
                        logger.warn("Database connection lost! Attempting to reconnect...");
                        database.reconnect();
                    }
                }).repeat(java.time.Duration.ofMinutes(1)).schedule();
            } else {
                logger.error("Failed to connect to database! Plugin will not function properly.");
            }
            
        } catch (Exception e) {
            logger.error("Error initializing database!", e);
        }
    }
}
