package com.example.referralx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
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

    /** Moves a player's first join back by the given hours. */
    public static void firstJoinHoursAgo(UUID uuid, long hours) throws SQLException {
        try (Connection connection = connect(); PreparedStatement update = connection.prepareStatement(
                "UPDATE referralx_players SET mojang_first_join = ? WHERE uuid = ?")) {
            update.setLong(1, System.currentTimeMillis() - hours * 60 * 60 * 1000);
            update.setString(2, uuid.toString());
            update.executeUpdate();
        }
    }
}
