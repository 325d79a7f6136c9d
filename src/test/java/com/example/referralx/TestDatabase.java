package com.example.referralx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * The MariaDB that .ci/run starts; -Dreferralx.db.host and the others point elsewhere. Tests that
 * need it fail, never skip, when it is not there.
 */
public final class TestDatabase {
    public static final String HOST = System.getProperty("referralx.db.host", "localhost");
    public static final int PORT = Integer.getInteger("referralx.db.port", 3306);
    public static final String NAME = System.getProperty("referralx.db.name", "referralx_test");
    public static final String USER = System.getProperty("referralx.db.user", "referralx");
    public static final String PASSWORD = System.getProperty("referralx.db.password", "referralx");

    private TestDatabase() {
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + NAME, USER, PASSWORD);
    }

    /** Drops the plug-in's tables, so each test starts from an empty database. */
    public static void reset() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS referralx_players, referralx_referrals");
        }
    }

    /** Sets a column of a player's row, e.g. mojang_first_join to move the window's start. */
    public static void set(UUID uuid, String column, long value) throws SQLException {
        try (Connection connection = connect(); PreparedStatement update = connection.prepareStatement(
                "UPDATE referralx_players SET " + column + " = ? WHERE uuid = ?")) {
            update.setLong(1, value);
            update.setString(2, uuid.toString());
            update.executeUpdate();
        }
    }

    /** A column of a player's row, or null without a row. */
    public static String get(UUID uuid, String column) throws SQLException {
        try (Connection connection = connect(); PreparedStatement select = connection.prepareStatement(
                "SELECT " + column + " FROM referralx_players WHERE uuid = ?")) {
            select.setString(1, uuid.toString());
            try (ResultSet row = select.executeQuery()) {
                return row.next() ? row.getString(1) : null;
            }
        }
    }
}
