/*
 * Tracks referral codes, referral counts and playtime for each player in one of two modes, chosen
 * once in onEnable from velocity.enabled. Standalone mode keeps everything in standalone_data.yml.
 * Proxy mode exchanges colon-separated text messages over the "referralx:sync" plugin channel and
 * leaves most decisions to the other side. Per-player state lives in concurrent maps keyed by the
 * UUID string, which are shared by the event handlers, the scheduled tasks, the four inner command
 * executors and the public getters. In standalone mode a referral runs join →
 * ensurePlayerExistsStandalone → /refer → processReferralStandalone → executeRewardCommands →
 * saveStandaloneData. In proxy mode it runs /refer → FIND_CODE → a reply in
 * onPluginMessageReceived → processReferralVelocity → PROCESS_REFERRAL.
 */
package com.example.referralx.bukkit;

import com.example.referralx.ReferralXPlaceholders;
import com.example.referralx.util.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitRunnable;

public class ReferralXBukkit extends JavaPlugin implements Listener, PluginMessageListener {
    
    /**
     * Set only in onEnable from config; the admin reload re-reads limits and messages but not this
     * flag or serverId, so every mode branch keeps the mode chosen at enable.
     */
    private boolean hasVelocityProxy = false;
    /**
     * Goes into every outgoing channel message right after the command word, so the other side can
     * tell which server sent it; it defaults to "standalone" when unset.
     */
    private String serverId;
    
    // Configuration values
    private int maxReferralsPerPlayer = 5;
    /**
     * Hours after a player's first recorded join during which they may still use a code; zero or a
     * negative value turns the window check off entirely.
     */
    private long referralTimeLimit = 24;
    /**
     * Cap on how many distinct referred UUIDs may be recorded under one IP string; a value of zero
     * or less disables the IP check, as does enableIPCheck being false.
     */
    private int maxReferralsPerIP = 3;
    private boolean enableIPCheck = true;
    private long requiredPlayTimeHours = 0;
    private boolean debugMode = false;
    private boolean logRewards = true;
    
    // Standalone mode storage (fallback when not using Velocity)
    private File standaloneDataFile;
    /**
     * Only assigned in standalone mode and stays null in proxy mode, which is why
     * saveStandaloneData checks hasVelocityProxy before touching it.
     */
    private FileConfiguration standaloneData;
    
    // Player tracking
    private Map<String, String> playerCodes = new ConcurrentHashMap<>();
    /**
     * Successful referrals credited to each referrer UUID; processReferralStandalone and
     * processReferralVelocity compare it against maxReferralsPerPlayer before crediting another.
     */
    private Map<String, Integer> playerReferrals = new ConcurrentHashMap<>();
    /**
     * True once a UUID has used someone's code; both modes and ReferCommand refuse a second use
     * when it is set.
     */
    private Map<String, Boolean> playerHasBeenReferred = new ConcurrentHashMap<>();
    /**
     * Banked playtime in milliseconds, not counting the part of the current session since
     * playerJoinTimes; getTotalPlaytime adds that part on read.
     */
    private Map<String, Long> playerPlaytimes = new ConcurrentHashMap<>();
    /**
     * Start of the not-yet-banked part of a session; updatePlayerSessionTime moves it forward each
     * time it banks time, and onPlayerQuit removes it.
     */
    private Map<String, Long> playerJoinTimes = new ConcurrentHashMap<>();
    /**
     * Maps a referred UUID to the referrer UUID; only processReferralStandalone fills it, and an
     * admin reset removes the entry.
     */
    private Map<String, String> playerReferredBy = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds that start each player's referral window; a missing entry is treated as
     * now wherever it is read.
     */
    private Map<String, Long> playerFirstJoinTimes = new ConcurrentHashMap<>();
    /**
     * Last address seen at join, persisted to the standalone file as lastIP; the referral checks
     * read the live address instead.
     */
    private Map<String, String> playerLastKnownIPs = new ConcurrentHashMap<>();
    /**
     * IP string to the set of UUIDs referred from it; being a set, the same UUID recorded twice
     * still counts once toward maxReferralsPerIP.
     */
    private Map<String, Set<String>> ipReferralTracking = new ConcurrentHashMap<>();
    
    /**
     * UUID to the code of a FIND_CODE request still waiting for a reply; its presence blocks
     * another /refer, and a reply handler or the 10-second timer removes it.
     */
    private Map<String, String> pendingReferralRequests = new ConcurrentHashMap<>();
    /**
     * UUIDs whose SYNC_DATA has arrived since they joined; /referral postpones its output until
     * the UUID is here, and quitting removes it.
     */
    private Set<String> syncedPlayers = new HashSet<>(); // Track which players we've loaded from Velocity
    
    /**
     * Stays null unless PlaceholderAPI is installed, so onDisable checks it before unregistering.
     */
    private ReferralXPlaceholders placeholderExpansion;
    private MessageHandler messageHandler;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the getConfig reads below always
        // have the shipped defaults available; it also leaves the data folder in place for the
        // standalone file.
        saveDefaultConfig();
        
        // Load configuration first
        loadConfigValues();
        
        // Initialize message handler
        messageHandler = new MessageHandler(getConfig());
        
        // Check if Velocity is enabled in our custom config
        hasVelocityProxy = getConfig().getBoolean("velocity.enabled", false);
        // Read before the mode branch; it is only logged there, but every later outgoing message
        // embeds it.
        serverId = getConfig().getString("velocity.serverId", "standalone");
        
        // The mode branch runs after loadConfigValues so initializeVelocityMode logs the
        // configured limits rather than the field initialisers.
        if (hasVelocityProxy) {
            getLogger().info("VELOCITY PROXY MODE ENABLED - Server ID: " + serverId);
            initializeVelocityMode();
        } else {
            getLogger().info("STANDALONE BUKKIT MODE ENABLED");
            initializeStandaloneMode();
        }
        
        // Register events
        getServer().getPluginManager().registerEvents(this, this);
        
        // Register commands
        getCommand("referral").setExecutor(new ReferralCommand());
        // Bukkit's getCommand returns null for a command not declared in plugin.yml, so each of
        // these names has to be declared there.
        getCommand("refer").setExecutor(new ReferCommand());
        getCommand("referraladmin").setExecutor(new ReferralAdminCommand());
        getCommand("referraltop").setExecutor(new ReferralTopCommand());
        
        // Register PlaceholderAPI expansion if available
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderExpansion = new ReferralXPlaceholders(this);
            placeholderExpansion.register();
            getLogger().info("PlaceholderAPI support enabled!");
        }
        
        // Log MiniMessage status
        if (messageHandler.isMiniMessageEnabled()) {
            getLogger().info("MiniMessage formatting ENABLED - Using modern hex colors and gradients!");
        } else {
            getLogger().info("MiniMessage formatting DISABLED - Using legacy ChatColor formatting for backward compatibility");
        }
        
        // Start reward check task (for Velocity mode)
        startRewardCheckTask();
        
        // Start playtime tracker
        startPlaytimeTracker();
        
        // Reached only after tasks and listeners are registered, so the log line marks a complete
        // enable.
        getLogger().info("ReferralX Bukkit v1.4.0 with " + (hasVelocityProxy ? "VELOCITY" : "STANDALONE") + " mode loaded!");
    }
    
    /**
     * Registers both directions on one channel name: the outgoing registration lets sendToVelocity
     * send, and the incoming one routes replies to onPluginMessageReceived.
     */
    private void initializeVelocityMode() {
        // Register plugin channels for Velocity communication
        getServer().getMessenger().registerOutgoingPluginChannel(this, "referralx:sync");
        getServer().getMessenger().registerIncomingPluginChannel(this, "referralx:sync", this);
        getLogger().info("Velocity plugin messaging enabled");
        getLogger().info("Referral time limit: " + referralTimeLimit + " hours");
        getLogger().info("Max referrals per IP: " + maxReferralsPerIP);
    }
    
    /**
     * The data folder already exists here because saveDefaultConfig ran earlier in onEnable;
     * createNewFile does not create parent directories.
     */
    private void initializeStandaloneMode() {
        // Create data file for standalone mode
        standaloneDataFile = new File(getDataFolder(), "standalone_data.yml");
        if (!standaloneDataFile.exists()) {
            try {
                standaloneDataFile.createNewFile();
            } catch (IOException e) {
                // A failure is only logged; the load below still runs, so the plugin starts with
                // empty maps.
                getLogger().severe("Could not create standalone data file: " + e.getMessage());
            }
        }
        
        // Parses the file into standaloneData; loadStandaloneData then copies it into the maps,
        // which are what every other method reads.
        standaloneData = YamlConfiguration.loadConfiguration(standaloneDataFile);
        loadStandaloneData();
        getLogger().info("Standalone data file loaded");
    }
    
    /**
     * Copies each players.<uuid> section into the maps; an admin reload calls it again on the
     * in-memory standaloneData, which reflects the last saveStandaloneData, so map values changed
     * since that save are replaced by the saved ones and keys absent from the YAML are left alone.
     */
    private void loadStandaloneData() {
        // getConfigurationSection returns null when the section is absent, so this check prevents
        // the loop from failing on a brand-new empty file.
        if (standaloneData.contains("players")) {
            for (String uuid : standaloneData.getConfigurationSection("players").getKeys(false)) {
                String path = "players." + uuid;
                String code = standaloneData.getString(path + ".code");
                int referrals = standaloneData.getInt(path + ".referrals", 0);
                boolean hasBeenReferred = standaloneData.getBoolean(path + ".hasBeenReferred", false);
                long playtime = standaloneData.getLong(path + ".playtime", 0L);
                String referredBy = standaloneData.getString(path + ".referredBy");
                // A record without firstJoin gets the load time, which restarts that player's
                // referral window from this load.
                long firstJoin = standaloneData.getLong(path + ".firstJoin", System.currentTimeMillis());
                String lastIP = standaloneData.getString(path + ".lastIP");
                
                // A record with no code is skipped entirely, so the join handler later treats the
                // player as new and generates a fresh code.
                if (code != null) {
                    playerCodes.put(uuid, code);
                    playerReferrals.put(uuid, referrals);
                    playerHasBeenReferred.put(uuid, hasBeenReferred);
                    playerPlaytimes.put(uuid, playtime);
                    playerFirstJoinTimes.put(uuid, firstJoin);
                    if (referredBy != null) {
                        playerReferredBy.put(uuid, referredBy);
                    }
                    if (lastIP != null) {
                        playerLastKnownIPs.put(uuid, lastIP);
                    }
                }
            }
        }
        
        // Load IP tracking data. Keys are stored with '_' for '.', since '.' nests in YAML paths:
        // 127_0_0_2 is read back as 127.0.0.2.
        if (standaloneData.contains("ip_tracking")) {
            // Keys come back in their stored underscore form and are converted before use, because
            // canIPReferStandalone looks them up by the dotted address.
            for (String ip : standaloneData.getConfigurationSection("ip_tracking").getKeys(false)) {
                List<String> referrals = standaloneData.getStringList("ip_tracking." + ip);
                ipReferralTracking.put(ip.replace('_', '.'), new HashSet<>(referrals));
            }
        }
        
        // Counts players with a code, which is the only condition for a record to be loaded.
        getLogger().info("Loaded " + playerCodes.size() + " players from standalone data");
    }
    
    /**
     * Writes only UUIDs that have a code; other maps fall back to defaults through getOrDefault,
     * and a missing firstJoin is written as the current time. IP entries are only ever set, so an
     * IP whose set became empty is written as an empty list.
     */
    private void saveStandaloneData() {
        if (!hasVelocityProxy) {
            for (String uuid : playerCodes.keySet()) {
                String path = "players." + uuid;
                standaloneData.set(path + ".code", playerCodes.get(uuid));
                standaloneData.set(path + ".referrals", playerReferrals.getOrDefault(uuid, 0));
                standaloneData.set(path + ".hasBeenReferred", playerHasBeenReferred.getOrDefault(uuid, false));
                standaloneData.set(path + ".playtime", playerPlaytimes.getOrDefault(uuid, 0L));
                // Writing now for a missing first join fixes that value in the file, so the window
                // effectively starts at this save.
                standaloneData.set(path + ".firstJoin", playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis()));
                if (playerReferredBy.containsKey(uuid)) {
                    standaloneData.set(path + ".referredBy", playerReferredBy.get(uuid));
                } else {
                    // Clear a stale entry, e.g. after an admin reset
                    standaloneData.set(path + ".referredBy", null);
                }
                // When no IP is known the previously saved lastIP is left untouched rather than
                // cleared.
                if (playerLastKnownIPs.containsKey(uuid)) {
                    standaloneData.set(path + ".lastIP", playerLastKnownIPs.get(uuid));
                }
            }
            
            // Save IP tracking data
            for (String ip : ipReferralTracking.keySet()) {
                // A dot in a Bukkit config path separates nested sections, so an address written
                // with dots would become a chain of sections instead of one key.
                standaloneData.set("ip_tracking." + ip.replace('.', '_'), new ArrayList<>(ipReferralTracking.get(ip)));
            }
            
            try {
                // Rewrites the whole file each time; this runs on quit, every five minutes, after
                // each referral, on admin save and reset, and at disable.
                standaloneData.save(standaloneDataFile);
            } catch (IOException e) {
                getLogger().severe("Could not save standalone data: " + e.getMessage());
            }
        }
    }

    @Override
    public void onDisable() {
        // Unregistering first stops placeholder requests from reading the maps while shutdown
        // proceeds.
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }
        
        // Update all playtimes before shutting down
        for (Player player : Bukkit.getOnlinePlayers()) {
            // In proxy mode the unbanked session is already included by getTotalPlaytime inside
            // the send, while standalone mode banks it into playerPlaytimes so that the save below
            // includes it.
            if (hasVelocityProxy) {
                sendPlayerDataToVelocity(player);
            } else {
                updatePlayerSessionTime(player);
            }
        }
        
        // Save standalone data if needed
        if (!hasVelocityProxy) {
            // Runs after the per-player loop so the banked sessions reach the file.
            saveStandaloneData();
        }
        
        getLogger().info("ReferralX Bukkit disabled!");
    }

    /**
     * Defaults repeat the field initialisers; this runs at enable and on admin reload, which is
     * how limit changes take effect without a restart.
     */
    private void loadConfigValues() {
        maxReferralsPerPlayer = getConfig().getInt("maxReferralsPerPlayer", 5);
        referralTimeLimit = getConfig().getLong("referralTimeLimit", 24);
        maxReferralsPerIP = getConfig().getInt("maxReferralsPerIP", 3);
        enableIPCheck = getConfig().getBoolean("enableIPCheck", true);
        requiredPlayTimeHours = getConfig().getLong("requiredPlayTimeHours", 0);
        debugMode = getConfig().getBoolean("logging.debug", false);
        logRewards = getConfig().getBoolean("logging.logRewards", true);
    }

    /**
     * Records the session start and IP, then either asks the proxy for the player's data or
     * creates a local record.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();
        // Text form of the remote address without the port; it serves as the key for IP limits and
        // is stored as lastIP.
        String playerIP = player.getAddress().getAddress().getHostAddress();
        
        // Record join time
        playerJoinTimes.put(uuid, System.currentTimeMillis());
        playerLastKnownIPs.put(uuid, playerIP);
        
        // Handle based on mode
        if (hasVelocityProxy) {
            // Request data from Velocity after a short delay
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Runs 20 ticks after the join; the SYNC_DATA reply then fills the maps and
                    // marks the UUID as synced.
                    requestPlayerDataFromVelocity(player);
                }
            }.runTaskLater(this, 20L); // 1 second delay
        } else {
            // Ensure player exists in standalone mode
            ensurePlayerExistsStandalone(uuid);
        }
        
        // Check for pending rewards
        checkAndGivePendingRewards(player);
    }
    
    /**
     * Idempotent: only a UUID without a code gets a new record, and that record's first-join time
     * starts its referral window now. /referral and /refer call it as well as the join handler.
     */
    private void ensurePlayerExistsStandalone(String uuid) {
        // An existing code means the record was loaded or created earlier, so counts and
        // first-join time are kept.
        if (!playerCodes.containsKey(uuid)) {
            String code = generateUniqueCodeStandalone();
            playerCodes.put(uuid, code);
            playerReferrals.put(uuid, 0);
            playerHasBeenReferred.put(uuid, false);
            playerPlaytimes.put(uuid, 0L);
            playerFirstJoinTimes.put(uuid, System.currentTimeMillis());
            
            if (debugMode) {
                getLogger().info("Created new player " + uuid + " with code " + code + " (standalone mode)");
            }
        }
    }
    
    /**
     * Draws 6 characters from 36 uppercase letters and digits, giving 36^6 = 2,176,782,336
     * possible codes, and redraws while any player already holds the result.
     */
    private String generateUniqueCodeStandalone() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String code;
        // containsValue scans every stored code on each attempt, so the cost grows with the number
        // of players.
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                // Math.random() is in [0,1), so multiplying by 36 and truncating gives an index
                // from 0 to 35.
                sb.append(chars.charAt((int) (Math.random() * chars.length())));
            }
            code = sb.toString();
        } while (playerCodes.containsValue(code));
        return code;
    }

    /**
     * Banks the session and hands the result on, then clears the join time so later playtime reads
     * no longer grow.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();
        
        // The session is banked now because the join time is removed at the end of this handler,
        // before the one-tick task runs; that task's getTotalPlaytime then returns the banked
        // total alone.
        if (hasVelocityProxy) {
            // Update playtime in Velocity system
            updatePlayerSessionTime(player);
            
            // Send updated data to Velocity one tick later. The quitting player is still in the
            // online list now and their connection is closing, so another player carries it.
            new BukkitRunnable() {
                @Override
                public void run() {
                    sendPlayerDataToVelocity(player);
                }
            }.runTaskLater(this, 1L);
            
            // Remove from synced players set
            syncedPlayers.remove(uuid);
        } else {
            // Update playtime in standalone mode
            updatePlayerSessionTime(player);
            // Saving after banking puts the finished session into the file.
            saveStandaloneData();
        }
        
        // Remove join time
        playerJoinTimes.remove(uuid);
    }
    
    /**
     * Adds the time since the join mark to the banked total and moves the mark to now, so repeated
     * calls never count the same span twice.
     */
    private void updatePlayerSessionTime(Player player) {
        String uuid = player.getUniqueId().toString();
        Long joinTime = playerJoinTimes.get(uuid);
        // No join time means no session to bank; join times are only set in onPlayerJoin.
        if (joinTime != null) {
            // Example: join at t=0, the tracker at t=300000 banks 300000 and moves the mark to
            // 300000, and a quit at t=420000 banks 120000, for 420000 ms in total.
            long sessionTime = System.currentTimeMillis() - joinTime;
            long currentPlaytime = playerPlaytimes.getOrDefault(uuid, 0L);
            long newTotal = currentPlaytime + sessionTime;
            playerPlaytimes.put(uuid, newTotal);
            
            // Update join time for next session calculation
            playerJoinTimes.put(uuid, System.currentTimeMillis());
        }
    }
    
    /**
     * Reads the total without changing state: banked time plus the running session, or only the
     * banked time once the player has quit.
     */
    private long getTotalPlaytime(String uuid) {
        long storedPlaytime = playerPlaytimes.getOrDefault(uuid, 0L);
        Long joinTime = playerJoinTimes.get(uuid);
        if (joinTime != null) {
            return storedPlaytime + (System.currentTimeMillis() - joinTime);
        }
        return storedPlaytime;
    }
    
    private long getPlaytimeInHours(String uuid) {
        // Integer division truncates, so 5,399,999 ms reports as 1 hour; the divisor 3,600,000
        // fits comfortably in an int.
        return getTotalPlaytime(uuid) / (1000 * 60 * 60);
    }
    
    /**
     * Standalone time window: true while the time since first join is at most the limit, with the
     * boundary itself still allowed.
     */
    private boolean isPlayerEligibleToReferStandalone(String uuid) {
        if (referralTimeLimit <= 0) return true; // No time limit
        
        // A missing first-join time becomes now, so the elapsed time is 0 and the player counts as
        // eligible.
        long firstJoin = playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis());
        long timeSinceFirstJoin = System.currentTimeMillis() - firstJoin;
        // referralTimeLimit is a long, so the product is computed in long. With 24 hours it is
        // 86,400,000 ms, and a player who first joined 25 hours ago is refused.
        long timeLimitMs = referralTimeLimit * 60 * 60 * 1000; // Convert hours to milliseconds
        
        return timeSinceFirstJoin <= timeLimitMs;
    }
    
    private boolean canIPReferStandalone(String ip) {
        // Either switch turns the IP check off.
        if (!enableIPCheck || maxReferralsPerIP <= 0) return true;
        
        // An untracked IP gets a fresh empty set that is not stored, so its size 0 passes whenever
        // the limit is at least 1.
        Set<String> referrals = ipReferralTracking.getOrDefault(ip, new HashSet<>());
        return referrals.size() < maxReferralsPerIP;
    }
    
    private void incrementIPReferralCountStandalone(String ip, String uuid) {
        // Creates the set on first use; because it is a set, adding a UUID already present leaves
        // the count unchanged.
        ipReferralTracking.computeIfAbsent(ip, k -> new HashSet<>()).add(uuid);
    }
    
    /**
     * Runs the checks in a fixed order: code exists, not own code, not already referred, time
     * window, IP limit, referrer cap. The first check that fails sends its message and returns
     * false. Only when every check passes does it update state, reward, notify and save.
     */
    private boolean processReferralStandalone(Player referred, String code) {
        String referredUUID = referred.getUniqueId().toString();
        String referredIP = referred.getAddress().getAddress().getHostAddress();
        
        if (debugMode) {
            getLogger().info("Processing referral for " + referred.getName() + " with code " + code);
        }
        
        // Find referrer by code
        String referrerUUID = null;
        // Case-insensitive linear search over all codes; the first match in map iteration order
        // wins.
        for (Map.Entry<String, String> entry : playerCodes.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(code)) {
                referrerUUID = entry.getKey();
                break;
            }
        }
        
        if (referrerUUID == null) {
            messageHandler.sendMessage(referred, "invalidCode");
            if (debugMode) {
                getLogger().info("Code " + code + " not found");
            }
            return false;
        }
        
        // The UUID comparison catches self-use even when the typed code differs in case from the
        // stored one.
        if (referredUUID.equals(referrerUUID)) {
            messageHandler.sendMessage(referred, "cannotUseSelf");
            if (debugMode) {
                getLogger().info("Player tried to use their own code");
            }
            return false;
        }
        
        // Repeats the check from ReferCommand, because this method is the last point before state
        // changes.
        if (playerHasBeenReferred.getOrDefault(referredUUID, false)) {
            messageHandler.sendMessage(referred, "alreadyReferred");
            if (debugMode) {
                getLogger().info("Player " + referred.getName() + " already been referred");
            }
            return false;
        }
        
        // Check time limit
        if (!isPlayerEligibleToReferStandalone(referredUUID)) {
            messageHandler.sendMessage(referred, "referralTimeExpired");
            if (debugMode) {
                getLogger().info("Player " + referred.getName() + " time eligibility expired");
            }
            return false;
        }
        
        // Check IP limit
        if (!canIPReferStandalone(referredIP)) {
            messageHandler.sendMessage(referred, "ipLimitReached");
            if (debugMode) {
                getLogger().info("IP " + referredIP + " reached referral limit");
            }
            return false;
        }
        
        // Check referrer limit
        int currentReferrals = playerReferrals.getOrDefault(referrerUUID, 0);
        // The cap applies to the referrer. With a maximum of 5, a referrer already at 5 is refused
        // and the referred player is not marked.
        if (currentReferrals >= maxReferralsPerPlayer) {
            messageHandler.sendMessage(referred, "maxReferralsReached");
            if (debugMode) {
                getLogger().info("Referrer " + referrerUUID + " has reached max referrals (" + currentReferrals + "/" + maxReferralsPerPlayer + ")");
            }
            return false;
        }
        
        if (debugMode) {
            getLogger().info("All checks passed, processing referral...");
            getLogger().info("Referrer current referrals: " + currentReferrals + "/" + maxReferralsPerPlayer);
        }
        
        // Process the referral
        playerHasBeenReferred.put(referredUUID, true);
        // All state changes happen before rewards and the save, so the save below persists them
        // even if reward commands misbehave.
        playerReferredBy.put(referredUUID, referrerUUID);
        playerReferrals.put(referrerUUID, currentReferrals + 1);
        incrementIPReferralCountStandalone(referredIP, referredUUID);
        
        // Notify referred player
        messageHandler.sendMessage(referred, "referralSuccess");
        executeRewardCommands(referred, null, referrerUUID, "referredPlayer");
        
        // Notify referrer if online
        Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
        // An offline referrer is still credited in playerReferrals, but their notice and rewards
        // are skipped, and nothing in this method stores them for later.
        if (referrer != null) {
            messageHandler.sendMessage(referrer, "referralReceived", "%player%", referred.getName());
            executeRewardCommands(referrer, null, referrerUUID, "referrer");
        }
        
        // Save data immediately
        saveStandaloneData();
        
        if (logRewards) {
            // Logs the count just written to playerReferrals.
            getLogger().info("PROCESSED REFERRAL (STANDALONE): " + referredUUID + " referred by " + referrerUUID);
            getLogger().info("Referrer now has " + (currentReferrals + 1) + "/" + maxReferralsPerPlayer + " referrals");
        }
        
        return true;
    }
    
    /**
     * Every 6000 ticks (5 minutes at 20 ticks per second), starting immediately, it banks each
     * online session. In proxy mode it then pushes UPDATE_DATA for each player; in standalone mode
     * it saves the file once per run.
     */
    private void startPlaytimeTracker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    updatePlayerSessionTime(player);
                    if (hasVelocityProxy) {
                        sendPlayerDataToVelocity(player);
                    }
                }
                // Save standalone data periodically
                if (!hasVelocityProxy) {
                    saveStandaloneData();
                }
            }
        }.runTaskTimer(this, 0L, 6000L); // 5 minutes
    }

    private void startRewardCheckTask() {
        // Check for pending rewards every minute (for Velocity mode)
        new BukkitRunnable() {
            @Override
            public void run() {
                if (hasVelocityProxy) {
                    checkPendingRewards();
                }
            }
        }.runTaskTimer(this, 0L, 1200L); // 1 minute = 1200 ticks
    }
    
    private void checkPendingRewards() {
        if (!hasVelocityProxy) return;
        // Currently does nothing
    }
    
    private void checkAndGivePendingRewards(Player player) {
        if (hasVelocityProxy) {
            // Schedules an empty task; nothing is requested yet
            new BukkitRunnable() {
                @Override
                public void run() {
                }
            }.runTaskLater(this, 20L);
        }
    }

    private String getHighestPermissionTier(Player player) {
        String[] tiers = {"premium", "vip", "3", "2", "1"};
        
        for (String tier : tiers) {
            String permission = "referralx.reward." + tier;
            if (player.hasPermission(permission)) {
                if (debugMode) {
                    getLogger().info(player.getName() + " has highest permission tier: " + tier);
                }
                return tier;
            }
        }
        return null;
    }
    
    private String getHighestPlaytimeTier(Player player, String playerType) {
        String uuid = player.getUniqueId().toString();
        long playtimeHours = getPlaytimeInHours(uuid);
        
        String[] tiers = {"tier3", "tier2", "tier1"};
        for (String tier : tiers) {
            int requiredHours = getConfig().getInt("playtimeBasedRewards." + playerType + "." + tier + ".requiredHours", 999999);
            if (playtimeHours >= requiredHours) {
                if (debugMode) {
                    getLogger().info(player.getName() + " qualifies for playtime tier: " + tier + " (" + playtimeHours + " >= " + requiredHours + " hours)");
                }
                return tier;
            }
        }
        return null;
    }

    /**
     * Exactly one reward source applies per call, in this priority: permission tier, then playtime
     * tier, then the default lists. playerType ("referredPlayer" or "referrer") picks the config
     * subsection in each source. The rewards go to player, whether referred or referrer, and are
     * chosen from that player's permissions and playtime.
     */
    private void executeRewardCommands(Player player, Player referrer, String referrerUUID, String playerType) {
        if (logRewards) {
            getLogger().info("=== EXECUTING " + playerType.toUpperCase() + " REWARDS ===");
            getLogger().info("Player: " + player.getName());
        }
        
        // Try permission-based rewards first, then playtime tiers, then default
        boolean permissionRewardsGiven = false;
        boolean playtimeRewardsGiven = false;
        
        // 1. Permission-based rewards (highest priority)
        permissionRewardsGiven = givePermissionRewards(player, playerType);
        
        // 2. Playtime-based rewards (if no permission rewards)
        if (!permissionRewardsGiven) {
            playtimeRewardsGiven = givePlaytimeBasedRewards(player, playerType);
        }
        
        // 3. Default rewards (fallback)
        if (!permissionRewardsGiven && !playtimeRewardsGiven) {
            giveDefaultRewards(player, playerType);
        }
            
        if (logRewards) {
            getLogger().info("=== FINISHED " + playerType.toUpperCase() + " REWARDS ===");
        }
    }

    /**
     * Tries tier3, tier2 and tier1 in that order against the player's whole-hour playtime. An
     * unset requiredHours defaults to 999999, which in practice keeps that tier out of reach. A
     * tier that qualifies but has neither commands nor messages falls through to the next lower
     * tier. Example: 12 hours with tier3 at 50 and tier2 at 10 picks tier2.
     */
    private boolean givePlaytimeBasedRewards(Player player, String playerType) {
        String uuid = player.getUniqueId().toString();
        long playtimeHours = getPlaytimeInHours(uuid);
        
        // Check configured playtime-based rewards
        String[] tiers = {"tier3", "tier2", "tier1"};
        for (String tier : tiers) {
            int requiredHours = getConfig().getInt("playtimeBasedRewards." + playerType + "." + tier + ".requiredHours", 999999);
            if (playtimeHours >= requiredHours) {
                List<String> commands = getConfig().getStringList("playtimeBasedRewards." + playerType + "." + tier + ".commands");
                List<String> messages = getConfig().getStringList("playtimeBasedRewards." + playerType + "." + tier + ".messages");
                
                // Returning true only when something is configured lets executeRewardCommands fall
                // back to the defaults when every qualifying tier is empty.
                if (!commands.isEmpty() || !messages.isEmpty()) {
                    // Execute commands
                    for (String cmd : commands) {
                        cmd = cmd.replace("%player%", player.getName());
                        // Runs as the console, so the command needs no permission on the player.
                        // There is no try block here, so an exception from a command propagates to
                        // the caller.
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    }
                    
                    // Send messages
                    for (String msg : messages) {
                        msg = msg.replace("%player%", player.getName());
                        // Falls back to legacy '&' colour codes when no message handler exists.
                        if (messageHandler != null) {
                            messageHandler.sendFormattedMessage(player, msg);
                        } else {
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
                        }
                    }
                    
                    return true; // Return true to indicate rewards were given
                }
            }
        }
        
        return false; // Return false to indicate no rewards were given
    }

    /**
     * Expects GIVE_REWARDS:<uuid>:<type>. UUID.fromString throws on a malformed UUID, and that
     * exception is caught in onPluginMessageReceived. An offline player or an unknown type does
     * nothing.
     */
    private void handleGiveRewards(String[] parts) {
        if (!hasVelocityProxy) return;
        // Fewer than 3 fields leaves no type to read, so the message is ignored.
        if (parts.length < 3) return;
        String uuid = parts[1];
        String rewardType = parts[2];
        
        Player player = Bukkit.getPlayer(UUID.fromString(uuid));
        if (player == null) return;
        
        if (rewardType.equals("REFERRED_PLAYER")) {
            executeRewardCommands(player, null, null, "referredPlayer");
        } else if (rewardType.equals("REFERRER")) {
            executeRewardCommands(player, null, null, "referrer");
        }
    }

    /**
     * Last fallback: runs the rewards.<playerType> commands and the messages.<playerType> lines;
     * if both lists are empty, nothing happens.
     */
    private void giveDefaultRewards(Player player, String playerType) {
        if (debugMode) {
            getLogger().info("Giving default rewards to " + player.getName() + " for " + playerType);
        }
        
        List<String> commands = getConfig().getStringList("rewards." + playerType);
        List<String> messages = getConfig().getStringList("messages." + playerType);
        
        if (debugMode) {
            getLogger().info("Default commands: " + commands);
            getLogger().info("Default messages: " + messages);
        }
        
        // Execute commands
        for (String cmd : commands) {
            cmd = cmd.replace("%player%", player.getName());
            // Each command has its own try, so one failing command does not stop the rest.
            try {
                if (debugMode) {
                    getLogger().info("Executing default command: " + cmd);
                }
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            } catch (Exception e) {
                getLogger().warning("Failed to execute default command: " + cmd + " - Error: " + e.getMessage());
            }
        }
        
        // Send messages with MiniMessage support
        for (String message : messages) {
            message = message.replace("%player%", player.getName());
            messageHandler.sendFormattedMessage(player, message);
        }
    }

    /**
     * Checks premium, vip, 3, 2 and 1 in that order, skipping permissions the player lacks. The
     * first held tier with any configured commands or messages is used and the method returns
     * true; a held tier with nothing configured is skipped in favour of the next held one.
     */
    private boolean givePermissionRewards(Player player, String playerType) {
        String[] tiers = {"premium", "vip", "3", "2", "1"};
        
        for (String tier : tiers) {
            String permission = "referralx.reward." + tier;
            if (player.hasPermission(permission)) {
                if (debugMode) {
                    getLogger().info("Player " + player.getName() + " has permission: " + permission);
                }
                
                // Dots nest config sections, so the config must hold permissionRewards → referralx
                // → reward → vip → referrer → commands, not a single dotted key.
                String configPath = "permissionRewards.referralx.reward." + tier + "." + playerType;
                List<String> commands = getConfig().getStringList(configPath + ".commands");
                List<String> messages = getConfig().getStringList(configPath + ".messages");
                
                if (!commands.isEmpty() || !messages.isEmpty()) {
                    if (debugMode) {
                        getLogger().info("Executing " + tier + " rewards for " + playerType);
                        getLogger().info("Commands: " + commands);
                        getLogger().info("Messages: " + messages);
                    }
                    
                    // Execute commands
                    for (String cmd : commands) {
                        cmd = cmd.replace("%player%", player.getName());
                        try {
                            if (debugMode) {
                                getLogger().info("Executing command: " + cmd);
                            }
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                        } catch (Exception e) {
                            getLogger().warning("Failed to execute command: " + cmd + " - Error: " + e.getMessage());
                        }
                    }
                    
                    // Send messages with MiniMessage support
                    for (String msg : messages) {
                        msg = msg.replace("%player%", player.getName());
                        messageHandler.sendFormattedMessage(player, msg);
                    }
                    
                    return true; // Return true to indicate rewards were given
                } else {
                    if (debugMode) {
                        getLogger().info("No rewards configured for " + permission + " - " + playerType);
                    }
                }
            }
        }
        return false; // Return false to indicate no permission rewards were given
    }

    /**
     * Entry point for replies: checks mode and channel, splits the text on ':', and dispatches on
     * the first field. Unknown commands are ignored, and exceptions such as failed number or UUID
     * parsing are caught and logged here.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!hasVelocityProxy || !channel.equals("referralx:sync")) return;
        
        try {
            // Decodes with the platform default charset, the same one getBytes uses in
            // sendToVelocity.
            String msg = new String(message);
            if (debugMode) {
                getLogger().info("RECEIVED FROM VELOCITY: " + msg);
            }
            
            // Fields are separated by ':', so a field that itself contains ':' shifts every field
            // after it.
            String[] parts = msg.split(":");
            // split drops trailing empty strings, so a message made only of colons yields an empty
            // array and is ignored here.
            if (parts.length == 0) return;
            
            String command = parts[0];
            
            switch (command) {
                case "SYNC_DATA":
                    handleSyncData(parts);
                    break;
                case "CODE_FOUND":
                    handleCodeFound(parts);
                    break;
                case "CODE_NOT_FOUND":
                    handleCodeNotFound(parts);
                    break;
                case "TIME_EXPIRED":
                    handleTimeExpired(parts);
                    break;
                case "IP_LIMIT_REACHED":
                    handleIPLimitReached(parts);
                    break;
                case "GIVE_REWARDS":
                    handleGiveRewards(parts);
                    break;
            }
            
        } catch (Exception e) {
            getLogger().severe("Error processing Velocity message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Expects SYNC_DATA:<uuid>:<code>:<referrals>:<referred>:<playtime ms>:... with at least 10
     * fields in total. It overwrites the local code, count, referred flag and banked playtime,
     * then marks the UUID as synced.
     */
    private void handleSyncData(String[] parts) {
        if (!hasVelocityProxy) return;
        
        // Format: SYNC_DATA:UUID:CODE:REFERRALS:HAS_BEEN_REFERRED:PLAYTIME:ELIGIBLE:CAN_MORE_REFERRALS:...
        if (parts.length < 10) {
            if (debugMode) {
                getLogger().warning("Invalid SYNC_DATA message format: " + Arrays.toString(parts));
            }
            return;
        }
        
        // Every field is parsed before the first put, so a malformed number throws before any map
        // changes.
        String uuid = parts[1];
        String code = parts[2];
        int referrals = Integer.parseInt(parts[3]);
        // Boolean.parseBoolean yields false for anything other than "true" in any case, so a
        // garbled field reads as false rather than failing.
        boolean hasBeenReferred = Boolean.parseBoolean(parts[4]);
        long playtime = Long.parseLong(parts[5]);
        boolean eligible = Boolean.parseBoolean(parts[6]);
        boolean canMoreReferrals = Boolean.parseBoolean(parts[7]);
        
        // Store the synced data
        playerCodes.put(uuid, code);
        // The proxy's values replace local ones outright; playtime banked locally since the last
        // push but not yet sent is overwritten.
        playerReferrals.put(uuid, referrals);
        playerHasBeenReferred.put(uuid, hasBeenReferred);
        playerPlaytimes.put(uuid, playtime);
        // The proxy's playtime covers the session up to now, so the session clock restarts here.
        playerJoinTimes.replace(uuid, System.currentTimeMillis());
        
        // Mark this player as synced
        syncedPlayers.add(uuid);
        
        if (debugMode) {
            getLogger().info("SYNCED DATA for " + uuid + " - Code: " + code + ", Referrals: " + referrals);
        }
    }

    /**
     * Expects CODE_FOUND:<searcher>:<code>:<owner>. If the searcher has gone offline, the method
     * returns before clearing pending, and the 10-second timer then removes the entry without
     * messaging anyone.
     */
    private void handleCodeFound(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 4) return;
        String searcherUUID = parts[1];
        String code = parts[2];
        String ownerUUID = parts[3];
        
        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;
        
        // Clearing the pending entry first makes the timeout task's remove return null, so no
        // timeout message follows a real answer.
        pendingReferralRequests.remove(searcherUUID);
        processReferralVelocity(searcher, code, ownerUUID);
    }

    /**
     * Expects CODE_NOT_FOUND:<searcher>:...; it clears the pending request and tells the searcher
     * the code is invalid.
     */
    private void handleCodeNotFound(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;
        String searcherUUID = parts[1];
        
        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;
        
        pendingReferralRequests.remove(searcherUUID);
        messageHandler.sendMessage(searcher, "invalidCode");
    }

    /**
     * Same shape as the not-found reply, but the searcher is told their referral window has
     * expired.
     */
    private void handleTimeExpired(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;
        String searcherUUID = parts[1];
        
        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;
        
        pendingReferralRequests.remove(searcherUUID);
        messageHandler.sendMessage(searcher, "referralTimeExpired");
    }

    /**
     * Same shape again; the searcher is told the IP limit has been reached.
     */
    private void handleIPLimitReached(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;
        String searcherUUID = parts[1];
        
        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;
        
        pendingReferralRequests.remove(searcherUUID);
        messageHandler.sendMessage(searcher, "ipLimitReached");
    }

    /**
     * Local checks on synced data before asking the proxy to record the referral. The referrer's
     * count is the one synced to this server, and it is 0 if the referrer never synced here, so
     * the cap check can pass locally. Success is reported at once, and the local referred flag
     * changes only on the next SYNC_DATA.
     */
    private void processReferralVelocity(Player player, String code, String referrerUUID) {
        if (!hasVelocityProxy) return;
        String playerUUID = player.getUniqueId().toString();
        
        // Catches self-use when the proxy resolves the code to the searcher's own UUID.
        if (playerUUID.equals(referrerUUID)) {
            messageHandler.sendMessage(player, "cannotUseSelf");
            return;
        }
        
        if (playerHasBeenReferred.getOrDefault(playerUUID, false)) {
            messageHandler.sendMessage(player, "alreadyReferred");
            return;
        }
        
        // Uses the cached count for the referrer, as described above.
        int currentReferrals = playerReferrals.getOrDefault(referrerUUID, 0);
        if (currentReferrals >= maxReferralsPerPlayer) {
            messageHandler.sendMessage(player, "maxReferralsReached");
            return;
        }
        
        // Everything checks out - process the referral
        sendToVelocity("PROCESS_REFERRAL:" + serverId + ":" + playerUUID + ":" + referrerUUID);
        // Sent right after the request, without waiting for any confirmation message.
        messageHandler.sendMessage(player, "referralSuccess");
    }

    /**
     * Plugin messages travel over a player connection, so the first online player carries every
     * message. With nobody online the message is dropped without any log line.
     */
    private void sendToVelocity(String message) {
        if (!hasVelocityProxy) return;
        try {
            if (!Bukkit.getOnlinePlayers().isEmpty()) {
                // Any online player works as the carrier, because the message content names the
                // UUID it concerns.
                Player anyPlayer = Bukkit.getOnlinePlayers().iterator().next();
                anyPlayer.sendPluginMessage(this, "referralx:sync", message.getBytes());
                if (debugMode) {
                    getLogger().info("SENT TO VELOCITY: " + message);
                }
            }
        } catch (Exception e) {
            getLogger().severe("Failed to send to Velocity: " + e.getMessage());
        }
    }

    /**
     * Sends UPDATE_DATA:<serverId>:<uuid>:<playtime ms>:<referrals>, where the playtime includes
     * any running session that has not been banked yet.
     */
    private void sendPlayerDataToVelocity(Player player) {
        if (!hasVelocityProxy) return;
        String uuid = player.getUniqueId().toString();
        
        // Get updated playtime
        long playtime = getTotalPlaytime(uuid);
        int referrals = playerReferrals.getOrDefault(uuid, 0);
        
        String message = "UPDATE_DATA:" + serverId + ":" + uuid + ":" + playtime + ":" + referrals;
        sendToVelocity(message);
    }
    
    private void requestPlayerDataFromVelocity(Player player) {
        if (!hasVelocityProxy) return;
        
        // The reply comes back asynchronously as SYNC_DATA; until then the maps keep their
        // previous values for this UUID.
        String message = "REQUEST_DATA:" + serverId + ":" + player.getUniqueId();
        sendToVelocity(message);
        
        if (debugMode) {
            getLogger().info("Requested data from Velocity for " + player.getName());
        }
    }

    // Public API methods for PlaceholderAPI and commands
    public int getPlayerReferrals(Player player) {
        // A null player or an unknown UUID both give 0.
        if (player == null) return 0;
        String uuid = player.getUniqueId().toString();
        return playerReferrals.getOrDefault(uuid, 0);
    }

    public String getPlayerReferralCode(Player player) {
        // "N/A" also covers proxy-mode players whose SYNC_DATA has not arrived yet.
        if (player == null) return "N/A";
        String uuid = player.getUniqueId().toString();
        return playerCodes.getOrDefault(uuid, "N/A");
    }

    public boolean hasPlayerBeenReferred(Player player) {
        if (player == null) return false;
        String uuid = player.getUniqueId().toString();
        return playerHasBeenReferred.getOrDefault(uuid, false);
    }
    
    /**
     * Whole hours, truncated, including the running session.
     */
    public long getPlayerPlaytimeHours(Player player) {
        if (player == null) return 0;
        String uuid = player.getUniqueId().toString();
        return getPlaytimeInHours(uuid);
    }
    
    public boolean isPlayerEligibleToRefer(Player player) {
        if (player == null) return false;
        String uuid = player.getUniqueId().toString();
        
        // In Velocity mode, always report eligible here;
        // the actual check happens when processing referrals
        if (hasVelocityProxy) {
            // Callers that need the real answer in proxy mode only get it from the proxy's reply
            // to FIND_CODE.
            return true;
        }
        
        return isPlayerEligibleToReferStandalone(uuid);
    }
    
    public boolean canPlayerIPRefer(Player player) {
        if (player == null) return false;
        
        // In Velocity mode, always report allowed here;
        // the actual check happens when processing referrals
        if (hasVelocityProxy) {
            return true;
        }
        
        // Reads the live address rather than playerLastKnownIPs, so the answer follows the current
        // connection.
        String ip = player.getAddress().getAddress().getHostAddress();
        return canIPReferStandalone(ip);
    }
    
    /**
     * Returns whole hours left in the window, or Long.MAX_VALUE when there is no limit. In proxy
     * mode it returns the full configured limit regardless of elapsed time.
     */
    public long getPlayerTimeRemaining(Player player) {
        if (player == null) return 0;
        if (referralTimeLimit <= 0) return Long.MAX_VALUE; // No limit
        
        if (hasVelocityProxy) {
            // For Velocity mode, return time limit (actual check handled by Velocity)
            return referralTimeLimit;
        }
        
        String uuid = player.getUniqueId().toString();
        long firstJoin = playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis());
        long timeSinceFirstJoin = System.currentTimeMillis() - firstJoin;
        long timeLimitMs = referralTimeLimit * 60 * 60 * 1000; // Convert hours to milliseconds
        // Example: limit 24 and first join 10.5 hours ago give 13.5 hours in ms, which truncates
        // to 13. An expired window gives a negative value that Math.max turns into 0.
        long remaining = timeLimitMs - timeSinceFirstJoin;
        
        return Math.max(0, remaining / (60 * 60 * 1000)); // Return hours remaining
    }

    public int getMaxReferralsPerPlayer() {
        return maxReferralsPerPlayer;
    }
    
    public long getReferralTimeLimit() {
        return referralTimeLimit;
    }
    
    public int getMaxReferralsPerIP() {
        return maxReferralsPerIP;
    }

    /**
     * /referral: shows the sender's own code, referral count, playtime and, in standalone mode,
     * their eligibility.
     */
    private class ReferralCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Console senders have no UUID or code, so they get the onlyPlayers text.
            if (!(sender instanceof Player)) {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("onlyPlayers")));
                return true;
            }
            
            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();
            
            // If in Velocity mode, ensure we have data before showing it
            if (hasVelocityProxy) {
                // Before SYNC_DATA arrives, the maps may hold nothing for this player. The output
                // is therefore shown 40 ticks later with whatever the maps hold then, which may
                // still be the error text.
                if (!syncedPlayers.contains(uuid)) {
                    // Not synced yet: show the data after a delay and display a loading message
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            executeReferralCommand(player);
                        }
                    }.runTaskLater(ReferralXBukkit.this, 40L); // 2 second delay
                    
                    // Appended to the configured prefix and sent through the formatter, which is
                    // expected to handle the '&' colour code.
                    String loadingMessage = messageHandler.getMessageRaw("prefix") + "&eLoading your referral data from database...";
                    messageHandler.sendFormattedMessage(player, loadingMessage);
                    return true;
                }
            } else {
                // Standalone mode - ensure player exists
                ensurePlayerExistsStandalone(uuid);
            }
            
            // Standalone players reach this with a record guaranteed by
            // ensurePlayerExistsStandalone.
            executeReferralCommand(player);
            return true;
        }
        
        /**
         * Shared by the immediate and the delayed path; it reads the maps at call time, not when
         * the command was typed.
         */
        private void executeReferralCommand(Player player) {
            String uuid = player.getUniqueId().toString();
            String code = playerCodes.get(uuid);
            
            // A null or empty code selects the error branch, whose wording depends on the mode.
            if (code != null && !code.isEmpty()) {
                messageHandler.sendMessage(player, "existingCode", "%code%", code);
                messageHandler.sendMessage(player, "shareCodeText");
                
                int referralsMade = playerReferrals.getOrDefault(uuid, 0);
                long playtimeHours = getPlaytimeInHours(uuid);
                
                // Build the message strings properly using configured text
                String referralCountMsg = messageHandler.getColoredMessage("successfulReferralsText") + referralsMade;
                // %hours% is replaced after colouring, so the number itself takes whatever colour
                // precedes it in the configured text.
                String playtimeMsg = messageHandler.getColoredMessage("playtimeText").replace("%hours%", String.valueOf(playtimeHours));
                
                messageHandler.sendFormattedMessage(player, referralCountMsg);
                messageHandler.sendFormattedMessage(player, playtimeMsg);
                
                // Show eligibility status
                if (hasVelocityProxy) {
                    String modeMsg = "<#FFFF00>Mode: <#00FF00>Velocity Network</color>";
                    messageHandler.sendFormattedMessage(player, modeMsg);
                } else {
                    // The time window is reported before the IP limit, and only one status line is
                    // shown even when both fail.
                    boolean eligible = isPlayerEligibleToReferStandalone(uuid);
                    String playerIP = player.getAddress().getAddress().getHostAddress();
                    boolean ipCanRefer = canIPReferStandalone(playerIP);
                    
                    if (!eligible) {
                        String expiredMsg = "<#FF5555>❌ You are no longer eligible to use referral codes (time limit exceeded).</color>";
                        messageHandler.sendFormattedMessage(player, expiredMsg);
                    } else if (!ipCanRefer) {
                        String ipLimitMsg = "<#FF5555>❌ Your network has reached the referral limit.</color>";
                        messageHandler.sendFormattedMessage(player, ipLimitMsg);
                    } else {
                        String eligibleMsg = "<#00FF00>✅ You are eligible to use referral codes!</color>";
                        messageHandler.sendFormattedMessage(player, eligibleMsg);
                    }
                    
                    String modeMsg = "<#FFFF00>Mode: <#00FF00>Standalone</color>";
                    messageHandler.sendFormattedMessage(player, modeMsg);
                }
            } else {
                // No code available for this player
                if (hasVelocityProxy) {
                    String errorMsg = "<#FF5555>❌ Unable to load your referral code. Please try again.</color>";
                    messageHandler.sendFormattedMessage(player, errorMsg);
                } else {
                    String errorMsg = "<#FF5555>❌ Error loading your referral code.</color>";
                    messageHandler.sendFormattedMessage(player, errorMsg);
                }
            }
        }
    }

    /**
     * /refer <code>: runs the shared checks here, then either asks the proxy or processes the
     * referral locally.
     */
    private class ReferCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("onlyPlayers")));
                return true;
            }
            
            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();
            
            // Checked before the argument count, so an already-referred player gets that message
            // even when the usage is wrong.
            if (playerHasBeenReferred.getOrDefault(uuid, false)) {
                messageHandler.sendMessage(player, "alreadyReferred");
                return true;
            }
            
            if (args.length != 1) {
                messageHandler.sendMessage(player, "referUsageText");
                return true;
            }
            
            // Uppercased because generated codes are uppercase; this affects the self check below
            // and the code sent to the proxy, while the standalone lookup ignores case anyway.
            String code = args[0].toUpperCase();
            
            // Catches typing one's own code in any case. In proxy mode it works only once the
            // player's code has synced; otherwise the proxy reply and processReferralVelocity
            // catch it.
            if (code.equals(playerCodes.get(uuid))) {
                messageHandler.sendMessage(player, "cannotUseSelf");
                return true;
            }
            
            // Handle based on mode
            if (hasVelocityProxy) {
                handleReferVelocityMode(player, uuid, code);
            } else {
                handleReferStandaloneMode(player, code);
            }
            return true;
        }
        
        /**
         * Allows one outstanding search per player, sends FIND_CODE, and arms a 200-tick
         * (10-second) timeout. The reply handlers remove the pending entry first, so the timeout
         * message appears only when no reply has removed it.
         */
        private void handleReferVelocityMode(Player player, String uuid, String code) {
            // Check if already processing
            if (pendingReferralRequests.containsKey(uuid)) {
                // Sent when a search for this player is still pending, and the new code is not
                // sent.
                String waitingMsg = "<#FFFF00>⏳ Already searching for a referral code...</color>";
                messageHandler.sendFormattedMessage(player, waitingMsg);
                return;
            }
            
            // Send request to Velocity
            pendingReferralRequests.put(uuid, code);
            sendToVelocity("FIND_CODE:" + serverId + ":" + uuid + ":" + code);
            
            String searchingMsg = messageHandler.getMessageRaw("prefix") + "<#FFFF00>Searching for referral code in database...</color>";
            messageHandler.sendFormattedMessage(player, searchingMsg);
            
            // Remove from pending after 10 seconds
            new BukkitRunnable() {
                @Override
                public void run() {
                    // remove returns non-null only when the entry is still present; an offline
                    // player loses the entry silently.
                    if (pendingReferralRequests.remove(uuid) != null && player.isOnline()) {
                        String timeoutMsg = "<#FF5555>❌ Search timed out. Try again.</color>";
                        messageHandler.sendFormattedMessage(player, timeoutMsg);
                    }
                }
            }.runTaskLater(ReferralXBukkit.this, 200L); // 10 seconds
        }
        
        /**
         * Creates the record first so the first-join time exists, then checks time and IP.
         * processReferralStandalone repeats both checks with the rest.
         */
        private void handleReferStandaloneMode(Player player, String code) {
            String uuid = player.getUniqueId().toString();
            // For a player with no record, this starts the window now, so the time check below
            // passes.
            ensurePlayerExistsStandalone(uuid);
            
            // Check time eligibility
            if (!isPlayerEligibleToReferStandalone(uuid)) {
                messageHandler.sendMessage(player, "referralTimeExpired");
                return;
            }
            
            // Check IP limit
            String playerIP = player.getAddress().getAddress().getHostAddress();
            if (!canIPReferStandalone(playerIP)) {
                messageHandler.sendMessage(player, "ipLimitReached");
                return;
            }
            
            // Process referral locally
            processReferralStandalone(player, code);
        }
    }

    /**
     * /referraltop: the top 10 players with at least one referral, by count, highest first.
     */
    private class ReferralTopCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Keyed by display name, so two UUIDs resolving to the same name, or both to
            // "Unknown", collapse into one row with the later count.
            Map<String, Integer> referralCounts = new HashMap<>();
            
            for (Map.Entry<String, Integer> entry : playerReferrals.entrySet()) {
                // Zero counts are left out, so an empty map yields the noReferralsFound message.
                if (entry.getValue() > 0) {
                    // In proxy mode playerReferrals holds only players synced on this server, so
                    // the ranking covers those players.
                    String playerName = Bukkit.getOfflinePlayer(UUID.fromString(entry.getKey())).getName();
                    referralCounts.put(playerName != null ? playerName : "Unknown", entry.getValue());
                }
            }
            
            // Sort and get top 10
            List<Map.Entry<String, Integer>> sortedList = referralCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(10)
                    .collect(Collectors.toList());
            
            // Both this message and every line below go to players through the formatter and to
            // the console through formatForConsole.
            if (sortedList.isEmpty()) {
                if (sender instanceof Player) {
                    messageHandler.sendMessage((Player) sender, "noReferralsFound");
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noReferralsFound")));
                }
                return true;
            }
            
            // Send header
            if (sender instanceof Player) {
                messageHandler.sendMessage((Player) sender, "topReferrersHeader");
            } else {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("topReferrersHeader")));
            }
            
            // Send player list
            for (int i = 0; i < sortedList.size(); i++) {
                Map.Entry<String, Integer> entry = sortedList.get(i);
                String medal = "";
                // The first three ranks get configurable medal prefixes; later ranks get an empty
                // string.
                if (i == 0) {
                    medal = getConfig().getString("messages.firstPlaceMedal", "<#FFD700>🥇 </color>");
                } else if (i == 1) {
                    medal = getConfig().getString("messages.secondPlaceMedal", "<#C0C0C0>🥈 </color>");
                } else if (i == 2) {
                    medal = getConfig().getString("messages.thirdPlaceMedal", "<#CD7F32>🥉 </color>");
                }
                
                // Placeholders are replaced after colouring, so names and counts take their colour
                // from the surrounding configured text.
                String message = messageHandler.getColoredMessage("topReferrersFormat")
                        .replace("%medal%", medal)
                        .replace("%rank%", String.valueOf(i + 1))
                        .replace("%player%", entry.getKey())
                        .replace("%referrals%", String.valueOf(entry.getValue()));
                
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player) sender, message);
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(message));
                }
            }
            return true;
        }
    }

    /**
     * /referraladmin: checks the permission first, then dispatches on the lower-cased first
     * argument; unknown subcommands show usage plus the extra subcommand names.
     */
    private class ReferralAdminCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Applies to every subcommand, including the read-only ones.
            if (!sender.hasPermission("referralx.admin")) {
                if (sender instanceof Player) {
                    messageHandler.sendMessage((Player) sender, "noPermission");
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noPermission")));
                }
                return true;
            }
            
            if (args.length == 0) {
                if (sender instanceof Player) {
                    messageHandler.sendMessage((Player) sender, "adminUsage");
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("adminUsage")));
                }
                return true;
            }
            
            switch (args[0].toLowerCase()) {
                case "reload":
                    // Re-reads config.yml, then refreshes the limits and message texts; the mode
                    // and server ID stay as set at enable.
                    reloadConfig();
                    loadConfigValues();
                    messageHandler = new MessageHandler(getConfig());
                    if (!hasVelocityProxy) {
                        loadStandaloneData();
                    }
                    if (sender instanceof Player) {
                        messageHandler.sendMessage((Player) sender, "configReloaded");
                    } else {
                        sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("configReloaded")));
                    }
                    break;
                    
                case "info":
                    if (args.length != 2) {
                        String usage = messageHandler.getColoredMessage("infoUsage");
                        if (sender instanceof Player) {
                            messageHandler.sendFormattedMessage((Player) sender, usage);
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(usage));
                        }
                        return true;
                    }
                    
                    // Only online players are found by name, so info, sync and reset all reply
                    // playerNotFound for offline targets.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        if (sender instanceof Player) {
                            messageHandler.sendMessage((Player) sender, "playerNotFound");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerNotFound")));
                        }
                        return true;
                    }
                    
                    showPlayerInfo(sender, target);
                    break;
                    
                case "sync":
                    if (!hasVelocityProxy) {
                        String noSyncMsg = "<#FF5555>❌ Sync command only available in Velocity mode</color>";
                        if (sender instanceof Player) {
                            messageHandler.sendFormattedMessage((Player) sender, noSyncMsg);
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(noSyncMsg));
                        }
                        return true;
                    }
                    
                    // With a name, it syncs one player; with no name, it requests data for every
                    // online player. The replies arrive later as SYNC_DATA.
                    if (args.length == 2) {
                        Player syncTarget = Bukkit.getPlayer(args[1]);
                        if (syncTarget == null) {
                            if (sender instanceof Player) {
                                messageHandler.sendMessage((Player) sender, "playerNotFound");
                            } else {
                                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerNotFound")));
                            }
                            return true;
                        }
                        
                        requestPlayerDataFromVelocity(syncTarget);
                        String syncMsg = "<#00FF00>✅ Requested sync for " + syncTarget.getName() + "</color>";
                        if (sender instanceof Player) {
                            messageHandler.sendFormattedMessage((Player) sender, syncMsg);
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(syncMsg));
                        }
                    } else {
                        // Sync all online players
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            requestPlayerDataFromVelocity(player);
                        }
                        String syncAllMsg = "<#00FF00>✅ Requested sync for all online players</color>";
                        if (sender instanceof Player) {
                            messageHandler.sendFormattedMessage((Player) sender, syncAllMsg);
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(syncAllMsg));
                        }
                    }
                    break;
                    
                case "save":
                    // Banks every online session first so the file holds playtime up to this
                    // moment.
                    if (!hasVelocityProxy) {
                        // Update all player times and save
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            updatePlayerSessionTime(player);
                        }
                        saveStandaloneData();
                        String savedMsg = "<#00FF00>✅ Saved all standalone data</color>";
                        if (sender instanceof Player) {
                            messageHandler.sendFormattedMessage((Player) sender, savedMsg);
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(savedMsg));
                        }
                    } else {
                        String noSaveMsg = "<#FF5555>❌ Save command only available in standalone mode</color>";
                        if (sender instanceof Player) {
                            messageHandler.sendFormattedMessage((Player) sender, noSaveMsg);
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(noSaveMsg));
                        }
                    }
                    break;
                    
                // Standalone only. Gives the target a new code and zeroes their count, referred
                // flag and playtime, removes their referrer link and takes their UUID out of every
                // IP set. First-join time and lastIP are kept, and the referrer's count is not
                // reduced.
                case "reset":
                    if (args.length != 2) {
                        String usage = messageHandler.getColoredMessage("resetUsage");
                        if (sender instanceof Player) {
                            messageHandler.sendFormattedMessage((Player) sender, usage);
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(usage));
                        }
                        return true;
                    }
                    
                    Player resetTarget = Bukkit.getPlayer(args[1]);
                    if (resetTarget == null) {
                        if (sender instanceof Player) {
                            messageHandler.sendMessage((Player) sender, "playerNotFound");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerNotFound")));
                        }
                        return true;
                    }
                    
                    // The UUID is taken from the online target, so offline players cannot be
                    // reset.
                    String resetUuid = resetTarget.getUniqueId().toString();
                    if (!hasVelocityProxy) {
                        // Reset in standalone mode
                        String newCode = generateUniqueCodeStandalone();
                        // The code is generated while the old code is still stored, so the
                        // uniqueness loop cannot hand back the old code.
                        playerCodes.put(resetUuid, newCode);
                        playerReferrals.put(resetUuid, 0);
                        playerHasBeenReferred.put(resetUuid, false);
                        playerPlaytimes.put(resetUuid, 0L);
                        playerReferredBy.remove(resetUuid);
                        
                        // Remove from IP tracking
                        for (Set<String> ipReferrals : ipReferralTracking.values()) {
                            // Removing the UUID frees a slot for that IP: a set {A,B,C} with a
                            // maximum of 3 becomes {A,C}, whose size 2 lets that IP be used again.
                            ipReferrals.remove(resetUuid);
                        }
                        
                        saveStandaloneData();
                        String resetMsg = "<#00FF00>✅ Reset " + resetTarget.getName() + " (standalone mode)</color>";
                        if (sender instanceof Player) {
                            messageHandler.sendFormattedMessage((Player) sender, resetMsg);
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(resetMsg));
                        }
                    } else {
                        // Not supported in Velocity mode
                        String noResetMsg = "<#FF5555>❌ Reset command requires Velocity database support</color>";
                        if (sender instanceof Player) {
                            messageHandler.sendFormattedMessage((Player) sender, noResetMsg);
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(noResetMsg));
                        }
                    }
                    break;
                    
                case "stats":
                    showStatsInfo(sender);
                    break;
                    
                case "mode":
                    showModeInfo(sender);
                    break;
                    
                default:
                    String adminUsage = messageHandler.getColoredMessage("adminUsage");
                    String additionalCmds = "<#808080>Additional commands: save, mode</color>";
                    if (sender instanceof Player) {
                        messageHandler.sendFormattedMessage((Player) sender, adminUsage);
                        messageHandler.sendFormattedMessage((Player) sender, additionalCmds);
                    } else {
                        sender.sendMessage(messageHandler.formatForConsole(adminUsage));
                        sender.sendMessage(messageHandler.formatForConsole(additionalCmds));
                    }
                    break;
            }
            return true;
        }
        
        /**
         * Shows the target's code, count, referred flag, playtime and referrer, then mode-specific
         * details and the five permission tiers. Each line goes to a player through the formatter
         * or to the console through formatForConsole.
         */
        private void showPlayerInfo(CommandSender sender, Player target) {
            String uuid = target.getUniqueId().toString();
            // "Unknown" covers players without a code, such as proxy-mode players who have not
            // synced yet.
            String code = playerCodes.getOrDefault(uuid, "Unknown");
            int playerReferralCount = playerReferrals.getOrDefault(uuid, 0);
            boolean referred = playerHasBeenReferred.getOrDefault(uuid, false);
            long playtimeHours = getPlaytimeInHours(uuid);
            
            String header = messageHandler.getColoredMessage("playerInfoHeader").replace("%player%", target.getName());
            String codeMsg = messageHandler.getColoredMessage("playerInfoCode").replace("%code%", code);
            String referralsMsg = messageHandler.getColoredMessage("playerInfoReferrals").replace("%referrals%", String.valueOf(playerReferralCount));
            String referredMsg = messageHandler.getColoredMessage("playerInfoReferred").replace("%referred%", referred ? "Yes" : "No");
            String playtimeMsg = messageHandler.getColoredMessage("playerInfoPlaytime").replace("%hours%", String.valueOf(playtimeHours));
            
            if (sender instanceof Player) {
                Player player = (Player) sender;
                messageHandler.sendFormattedMessage(player, header);
                messageHandler.sendFormattedMessage(player, codeMsg);
                messageHandler.sendFormattedMessage(player, referralsMsg);
                messageHandler.sendFormattedMessage(player, referredMsg);
                messageHandler.sendFormattedMessage(player, playtimeMsg);
            } else {
                sender.sendMessage(messageHandler.formatForConsole(header));
                sender.sendMessage(messageHandler.formatForConsole(codeMsg));
                sender.sendMessage(messageHandler.formatForConsole(referralsMsg));
                sender.sendMessage(messageHandler.formatForConsole(referredMsg));
                sender.sendMessage(messageHandler.formatForConsole(playtimeMsg));
            }
            
            // Show who referred them
            String referredBy = playerReferredBy.get(uuid);
            // The referrer link is only recorded in standalone mode; the raw UUID is shown when
            // the server has no name for it.
            if (referredBy != null) {
                String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referredBy)).getName();
                String referredByMsg = "<#FFFF00>Referred By: <white>" + (referrerName != null ? referrerName : referredBy) + "</white></color>";
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player) sender, referredByMsg);
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(referredByMsg));
                }
            }
            
            // Show additional info based on mode
            if (hasVelocityProxy) {
                String modeMsg = "<#FFFF00>Mode: <#00FF00>Velocity Network</color>";
                String syncedMsg = "<#FFFF00>Synced: " + (syncedPlayers.contains(uuid) ? "<#00FF00>Yes</color>" : "<#FF5555>No</color>");
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player) sender, modeMsg);
                    messageHandler.sendFormattedMessage((Player) sender, syncedMsg);
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(modeMsg));
                    sender.sendMessage(messageHandler.formatForConsole(syncedMsg));
                }
            } else {
                showStandalonePlayerInfo(sender, target, uuid);
            }
            
            // Show permission info
            String permHeader = "<gradient:#FFD700:#FFA500>Permission Tiers:</gradient>";
            if (sender instanceof Player) {
                messageHandler.sendFormattedMessage((Player) sender, permHeader);
            } else {
                sender.sendMessage(messageHandler.formatForConsole(permHeader));
            }
            
            // Lists every tier with held or not held; unlike reward selection, it does not stop at
            // the first held tier.
            String[] tiers = {"premium", "vip", "3", "2", "1"};
            for (String tier : tiers) {
                String permission = "referralx.reward." + tier;
                boolean hasPerm = target.hasPermission(permission);
                String permMsg = "<#FFFF00>  " + permission + ": " + (hasPerm ? "<#00FF00>✓</color>" : "<#FF5555>✗</color>");
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player) sender, permMsg);
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(permMsg));
                }
            }
        }
        
        /**
         * Standalone detail for a target: time and IP eligibility, referral progress, first join
         * with hours remaining, and the IP's referral count.
         */
        private void showStandalonePlayerInfo(CommandSender sender, Player target, String uuid) {
            // Uses the same two checks as processReferralStandalone, so these lines predict the
            // outcome of those checks.
            boolean eligible = isPlayerEligibleToReferStandalone(uuid);
            String playerIP = target.getAddress().getAddress().getHostAddress();
            boolean ipCanRefer = canIPReferStandalone(playerIP);
            
            String modeMsg = "<#FFFF00>Mode: <#00FF00>Standalone</color>";
            String eligibleMsg = "<#FFFF00>Time Eligible: " + (eligible ? "<#00FF00>Yes</color>" : "<#FF5555>No</color>");
            String ipMsg = "<#FFFF00>IP Can Refer: " + (ipCanRefer ? "<#00FF00>Yes</color>" : "<#FF5555>No</color>");
            
            int referralCount = playerReferrals.getOrDefault(uuid, 0);
            String canMakeMoreMsg = "<#FFFF00>Can Make More Referrals: " + 
                (referralCount < maxReferralsPerPlayer ? "<#00FF00>Yes</color>" : "<#FF5555>No</color>");
            String referralProgressMsg = "<#FFFF00>Referrals Made: <white>" + referralCount + "/" + maxReferralsPerPlayer + "</white></color>";
            
            if (sender instanceof Player) {
                Player player = (Player) sender;
                messageHandler.sendFormattedMessage(player, modeMsg);
                messageHandler.sendFormattedMessage(player, eligibleMsg);
                messageHandler.sendFormattedMessage(player, ipMsg);
                messageHandler.sendFormattedMessage(player, canMakeMoreMsg);
                messageHandler.sendFormattedMessage(player, referralProgressMsg);
            } else {
                sender.sendMessage(messageHandler.formatForConsole(modeMsg));
                sender.sendMessage(messageHandler.formatForConsole(eligibleMsg));
                sender.sendMessage(messageHandler.formatForConsole(ipMsg));
                sender.sendMessage(messageHandler.formatForConsole(canMakeMoreMsg));
                sender.sendMessage(messageHandler.formatForConsole(referralProgressMsg));
            }
            
            // Show time limit info
            if (playerFirstJoinTimes.containsKey(uuid)) {
                // Printed with Date.toString, which uses the server's default time zone.
                long firstJoin = playerFirstJoinTimes.get(uuid);
                String firstJoinMsg = "<#FFFF00>First Join: <white>" + new Date(firstJoin) + "</white></color>";
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player) sender, firstJoinMsg);
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(firstJoinMsg));
                }
                
                if (referralTimeLimit > 0) {
                    long timeSinceFirstJoin = System.currentTimeMillis() - firstJoin;
                    // Works in whole hours elapsed, so 24 hours with 10.5 elapsed shows 14 here,
                    // while getPlayerTimeRemaining reports 13.
                    long hoursElapsed = timeSinceFirstJoin / (60 * 60 * 1000);
                    long hoursRemaining = Math.max(0, referralTimeLimit - hoursElapsed);
                    String timeRemainingMsg = "<#FFFF00>Time Remaining: <white>" + hoursRemaining + " hours</white></color>";
                    if (sender instanceof Player) {
                        messageHandler.sendFormattedMessage((Player) sender, timeRemainingMsg);
                    } else {
                        sender.sendMessage(messageHandler.formatForConsole(timeRemainingMsg));
                    }
                }
            }
            
            // Show IP info
            Set<String> ipReferrals = ipReferralTracking.get(playerIP);
            // The count is read by the live address, the same key the referral check uses.
            int ipReferralCount = ipReferrals != null ? ipReferrals.size() : 0;
            String ipReferralMsg = "<#FFFF00>IP Referrals: <white>" + ipReferralCount + "/" + maxReferralsPerIP + "</white></color>";
            if (sender instanceof Player) {
                messageHandler.sendFormattedMessage((Player) sender, ipReferralMsg);
            } else {
                sender.sendMessage(messageHandler.formatForConsole(ipReferralMsg));
            }
        }
        
        private void showStatsInfo(CommandSender sender) {
            // Taking the larger of the two map sizes guards against the maps differing in size.
            int totalPlayers = Math.max(playerCodes.size(), playerReferrals.size());
            int playersWithCodes = playerCodes.size();
            // Sums every referrer's count, which equals the number of successful referrals
            // recorded on this server.
            int totalReferrals = playerReferrals.values().stream().mapToInt(Integer::intValue).sum();
            // Sums banked playtime only, so running sessions are not included; the result is
            // truncated to whole hours.
            long totalPlaytimeHours = playerPlaytimes.values().stream().mapToLong(Long::longValue).sum() / (1000 * 60 * 60);
            
            // Example: 12 referrals over 8 players gives 1.50; with no players the average is 0.
            double averageReferrals = totalPlayers > 0 ? (double) totalReferrals / totalPlayers : 0;
            
            String header = messageHandler.getColoredMessage("statsHeader");
            String totalPlayersMsg = messageHandler.getColoredMessage("statsTotalPlayers").replace("%count%", String.valueOf(totalPlayers));
            String playersWithCodesMsg = messageHandler.getColoredMessage("statsPlayersWithCodes").replace("%count%", String.valueOf(playersWithCodes));
            String totalReferralsMsg = messageHandler.getColoredMessage("statsTotalReferrals").replace("%count%", String.valueOf(totalReferrals));
            // String.format uses the default locale, so the decimal separator can be a comma.
            String averageReferralsMsg = messageHandler.getColoredMessage("statsAverageReferrals").replace("%average%", String.format("%.2f", averageReferrals));
            String totalPlaytimeMsg = messageHandler.getColoredMessage("statsTotalPlaytime").replace("%hours%", String.valueOf(totalPlaytimeHours));
            
            if (sender instanceof Player) {
                Player player = (Player) sender;
                messageHandler.sendFormattedMessage(player, header);
                messageHandler.sendFormattedMessage(player, totalPlayersMsg);
                messageHandler.sendFormattedMessage(player, playersWithCodesMsg);
                messageHandler.sendFormattedMessage(player, totalReferralsMsg);
                messageHandler.sendFormattedMessage(player, averageReferralsMsg);
                messageHandler.sendFormattedMessage(player, totalPlaytimeMsg);
            } else {
                sender.sendMessage(messageHandler.formatForConsole(header));
                sender.sendMessage(messageHandler.formatForConsole(totalPlayersMsg));
                sender.sendMessage(messageHandler.formatForConsole(playersWithCodesMsg));
                sender.sendMessage(messageHandler.formatForConsole(totalReferralsMsg));
                sender.sendMessage(messageHandler.formatForConsole(averageReferralsMsg));
                sender.sendMessage(messageHandler.formatForConsole(totalPlaytimeMsg));
            }
            
            // Add mode-specific stats
            if (hasVelocityProxy) {
                String velocityModeMsg = messageHandler.getColoredMessage("statsVelocityMode").replace("%serverId%", serverId);
                String databaseMsg = "<#FFFF00>Database Mode: <#00FF00>Enabled</color>";
                String syncedPlayersMsg = "<#FFFF00>Synced Players: <#00FF00>" + syncedPlayers.size() + "</color>";
                String pendingRequestsMsg = "<#FFFF00>Pending Requests: <#00FF00>" + pendingReferralRequests.size() + "</color>";
                
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    messageHandler.sendFormattedMessage(player, velocityModeMsg);
                    messageHandler.sendFormattedMessage(player, databaseMsg);
                    messageHandler.sendFormattedMessage(player, syncedPlayersMsg);
                    messageHandler.sendFormattedMessage(player, pendingRequestsMsg);
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(velocityModeMsg));
                    sender.sendMessage(messageHandler.formatForConsole(databaseMsg));
                    sender.sendMessage(messageHandler.formatForConsole(syncedPlayersMsg));
                    sender.sendMessage(messageHandler.formatForConsole(pendingRequestsMsg));
                }
            } else {
                String modeMsg = "<#FFFF00>Mode: <#00FF00>Standalone</color>";
                String ipTrackingMsg = "<#FFFF00>IP Tracking Entries: <#00FF00>" + ipReferralTracking.size() + "</color>";
                
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    messageHandler.sendFormattedMessage(player, modeMsg);
                    messageHandler.sendFormattedMessage(player, ipTrackingMsg);
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(modeMsg));
                    sender.sendMessage(messageHandler.formatForConsole(ipTrackingMsg));
                }
            }
            
            // Configuration info
            String timeLimitMsg = "<#FFFF00>Referral Time Limit: <#00FF00>" + referralTimeLimit + " hours</color>";
            String maxIpMsg = "<#FFFF00>Max Referrals per IP: <#00FF00>" + maxReferralsPerIP + "</color>";
            String maxPlayerMsg = "<#FFFF00>Max Referrals per Player: <#00FF00>" + maxReferralsPerPlayer + "</color>";
            
            if (sender instanceof Player) {
                Player player = (Player) sender;
                messageHandler.sendFormattedMessage(player, timeLimitMsg);
                messageHandler.sendFormattedMessage(player, maxIpMsg);
                messageHandler.sendFormattedMessage(player, maxPlayerMsg);
            } else {
                sender.sendMessage(messageHandler.formatForConsole(timeLimitMsg));
                sender.sendMessage(messageHandler.formatForConsole(maxIpMsg));
                sender.sendMessage(messageHandler.formatForConsole(maxPlayerMsg));
            }
        }
        
        /**
         * Shows the mode, server ID, MiniMessage state and a fixed list of features for the
         * current mode.
         */
        private void showModeInfo(CommandSender sender) {
            String header = "<gradient:#FFD700:#FFA500>=== REFERRALX MODE INFO ===</gradient>";
            String currentModeMsg = "<#FFFF00>Current Mode: " + 
                (hasVelocityProxy ? "<#00FF00>Velocity Network</color>" : "<#00FF00>Standalone</color>");
            String serverIdMsg = "<#FFFF00>Server ID: <white>" + serverId + "</white></color>";
            String miniMessageStatus = "<#FFFF00>MiniMessage: " + 
                (messageHandler.isMiniMessageEnabled() ? "<#00FF00>Enabled</color>" : "<#FF5555>Disabled</color>");
            
            String featuresMsg;
            if (hasVelocityProxy) {
                // The feature texts are fixed strings chosen by the mode flag alone.
                featuresMsg = "<#FFFF00>Features: <white>Database, Cross-server sync, Mojang API</white></color>";
            } else {
                featuresMsg = "<#FFFF00>Features: <white>Local file storage, Single server</white></color>";
            }
            
            if (sender instanceof Player) {
                Player player = (Player) sender;
                messageHandler.sendFormattedMessage(player, header);
                messageHandler.sendFormattedMessage(player, currentModeMsg);
                messageHandler.sendFormattedMessage(player, serverIdMsg);
                messageHandler.sendFormattedMessage(player, miniMessageStatus);
                messageHandler.sendFormattedMessage(player, featuresMsg);
            } else {
                sender.sendMessage(messageHandler.formatForConsole(header));
                sender.sendMessage(messageHandler.formatForConsole(currentModeMsg));
                sender.sendMessage(messageHandler.formatForConsole(serverIdMsg));
                sender.sendMessage(messageHandler.formatForConsole(miniMessageStatus));
                sender.sendMessage(messageHandler.formatForConsole(featuresMsg));
            }
        }
    }
}
