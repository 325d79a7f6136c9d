package com.example.referralx.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * The proxy's store: one row per player in referralx_players and one row per referral in
 * referralx_referrals, in MySQL or MariaDB. The methods share one connection and are
 * synchronized, so the referral transaction never interleaves with another call.
 */
public class DatabaseManager {

    /** A player's row as ReferralXVelocity reads it; times are in milliseconds. */
    public static class PlayerData {
        public String code;
        public int referralsMade;
        public boolean hasBeenReferred;
        public long totalPlaytime;
        /** When the proxy first saw the player; the referral window starts here. */
        public long mojangFirstJoin;
    }

    private final String url;
    private final String username;
    private final String password;
    private final Logger logger;
    private Connection connection;

    public DatabaseManager(String host, int port, String database, String username, String password, Logger logger) {
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + database;
        this.username = username;
        this.password = password;
        this.logger = logger;
    }

    /**
     * Connects and creates the tables when they are missing. Returns false, after logging why,
     * when the server cannot be reached or refuses the login.
     */
    public synchronized boolean connect() {
        try {
            // A plug-in's class loader is not one DriverManager scans, so the driver is loaded
            // by name, which registers it.
            Class.forName("com.mysql.cj.jdbc.Driver");
            connection = DriverManager.getConnection(url, username, password);
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS referralx_players ("
                        + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
                        + "code VARCHAR(6) NOT NULL UNIQUE, "
                        + "referrals_made INT NOT NULL DEFAULT 0, "
                        + "has_been_referred BOOLEAN NOT NULL DEFAULT FALSE, "
                        + "referred_by VARCHAR(36) NULL, "
                        + "total_playtime BIGINT NOT NULL DEFAULT 0, "
                        + "mojang_first_join BIGINT NOT NULL, "
                        + "last_ip VARCHAR(45) NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS referralx_referrals ("
                        + "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
                        + "referred_uuid VARCHAR(36) NOT NULL UNIQUE, "
                        + "referrer_uuid VARCHAR(36) NOT NULL, "
                        + "server_id VARCHAR(64) NULL, "
                        + "referred_ip VARCHAR(45) NULL, "
                        + "referrer_ip VARCHAR(45) NULL, "
                        + "referred_at BIGINT NOT NULL)");
            }
            return true;
        } catch (ClassNotFoundException | SQLException e) {
            logger.error("Could not connect to " + url + " as " + username + ": " + e.getMessage());
            disconnect();
            return false;
        }
    }

    public synchronized boolean isConnected() {
        try {
            return connection != null && connection.isValid(2);
        } catch (SQLException e) {
            return false;
        }
    }

    public synchronized boolean reconnect() {
        disconnect();
        return connect();
    }

    public synchronized void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Error closing database connection: " + e.getMessage());
            }
            connection = null;
        }
    }

    /**
     * Gives a player without a row one, with a new code and the first join set to now. An
     * existing row is left as it is.
     */
    public synchronized void ensurePlayerExists(UUID uuid, String ip) {
        try {
            if (getPlayerData(uuid) != null) {
                return;
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO referralx_players (uuid, code, mojang_first_join, last_ip) VALUES (?, ?, ?, ?)")) {
                insert.setString(1, uuid.toString());
                insert.setString(2, generateUniqueCode());
                insert.setLong(3, System.currentTimeMillis());
                insert.setString(4, ip);
                insert.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Could not create player " + uuid + ": " + e.getMessage());
        }
    }

    /**
     * Six symbols from A-Z and 0-9, as the standalone generator makes them, retried until no row
     * holds the code.
     */
    private String generateUniqueCode() throws SQLException {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(chars.charAt((int) (Math.random() * chars.length())));
            }
            code = sb.toString();
        } while (getCodeOwner(code) != null);
        return code;
    }

    /** Null when the player has no row, or the row cannot be read. */
    public synchronized PlayerData getPlayerData(UUID uuid) {
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT code, referrals_made, has_been_referred, total_playtime, mojang_first_join "
                        + "FROM referralx_players WHERE uuid = ?")) {
            select.setString(1, uuid.toString());
            try (ResultSet row = select.executeQuery()) {
                if (!row.next()) {
                    return null;
                }
                PlayerData data = new PlayerData();
                data.code = row.getString(1);
                data.referralsMade = row.getInt(2);
                data.hasBeenReferred = row.getBoolean(3);
                data.totalPlaytime = row.getLong(4);
                data.mojangFirstJoin = row.getLong(5);
                return data;
            }
        } catch (SQLException e) {
            logger.error("Could not read player " + uuid + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The same window rule as the standalone mode: with 24 hours, a player first seen 23 h 59 m
     * ago may still use a code. 0 or less means no window, and a player without a row counts as
     * joining now.
     */
    public synchronized boolean isPlayerEligibleToRefer(UUID uuid, long hours) {
        if (hours <= 0) return true;
        PlayerData data = getPlayerData(uuid);
        long firstJoin = data != null ? data.mojangFirstJoin : System.currentTimeMillis();
        return System.currentTimeMillis() - firstJoin <= hours * 60 * 60 * 1000;
    }

    /**
     * The same rule as the standalone mode: distinct referred players recorded from the address,
     * with a strict less-than, so with a max of 3 the fourth is refused. 0 or less turns it off.
     */
    public synchronized boolean canIPMakeReferral(String ip, int max) {
        if (max <= 0) return true;
        try (PreparedStatement count = connection.prepareStatement(
                "SELECT COUNT(DISTINCT referred_uuid) FROM referralx_referrals WHERE referred_ip = ?")) {
            count.setString(1, ip);
            try (ResultSet row = count.executeQuery()) {
                row.next();
                return row.getInt(1) < max;
            }
        } catch (SQLException e) {
            logger.error("Could not count referrals from " + ip + ": " + e.getMessage());
            return false;
        }
    }

    /** Codes are stored upper-case; null when nobody holds the code. */
    public synchronized UUID getCodeOwner(String code) {
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT uuid FROM referralx_players WHERE code = ?")) {
            select.setString(1, code);
            try (ResultSet row = select.executeQuery()) {
                return row.next() ? UUID.fromString(row.getString(1)) : null;
            }
        } catch (SQLException e) {
            logger.error("Could not look up code " + code + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * In one transaction: marks the referred player as referred by the referrer, adds one to the
     * referrer's count and records the referral. Returns false, with nothing changed, when the
     * referred player is already referred or either player has no row.
     */
    public synchronized boolean processReferral(UUID referred, UUID referrer, String serverId, String referredIP, String referrerIP) {
        try {
            connection.setAutoCommit(false);
            try (PreparedStatement mark = connection.prepareStatement(
                         "UPDATE referralx_players SET has_been_referred = TRUE, referred_by = ? "
                                 + "WHERE uuid = ? AND has_been_referred = FALSE");
                 PreparedStatement count = connection.prepareStatement(
                         "UPDATE referralx_players SET referrals_made = referrals_made + 1 WHERE uuid = ?");
                 PreparedStatement record = connection.prepareStatement(
                         "INSERT INTO referralx_referrals (referred_uuid, referrer_uuid, server_id, referred_ip, referrer_ip, referred_at) "
                                 + "VALUES (?, ?, ?, ?, ?, ?)")) {
                mark.setString(1, referrer.toString());
                mark.setString(2, referred.toString());
                count.setString(1, referrer.toString());
                if (mark.executeUpdate() != 1 || count.executeUpdate() != 1) {
                    connection.rollback();
                    return false;
                }
                record.setString(1, referred.toString());
                record.setString(2, referrer.toString());
                record.setString(3, serverId);
                record.setString(4, referredIP);
                record.setString(5, referrerIP);
                record.setLong(6, System.currentTimeMillis());
                record.executeUpdate();
                connection.commit();
                return true;
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            logger.error("Could not record referral of " + referred + " by " + referrer + ": " + e.getMessage());
            return false;
        }
    }

    /** Stores the new total, replacing the old one. */
    public synchronized void updatePlayerPlaytime(UUID uuid, long totalMs) {
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE referralx_players SET total_playtime = ? WHERE uuid = ?")) {
            update.setLong(1, totalMs);
            update.setString(2, uuid.toString());
            update.executeUpdate();
        } catch (SQLException e) {
            logger.error("Could not save playtime of " + uuid + ": " + e.getMessage());
        }
    }
}
