/*
 * Runs DatabaseManager against the live test database: each test drops the tables, connects, and
 * registers three players, with bob and carol on one shared address. The tests cover referral
 * codes, the referral window measured from mojang_first_join, how referrals count per address, how
 * playtime is stored, and connection state. TestDatabase writes a row directly where a test has to
 * move the window's start.
 */
package com.example.referralx.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.referralx.TestDatabase;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class DatabaseManagerTest {
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();
    private final UUID carol = UUID.randomUUID();
    private DatabaseManager database;

    @BeforeEach
    void connect() throws Exception {
        // The reset runs before connect, so every test starts on empty tables.
        TestDatabase.reset();
        database = new DatabaseManager(TestDatabase.HOST, TestDatabase.PORT, TestDatabase.NAME,
                TestDatabase.USER, TestDatabase.PASSWORD, LoggerFactory.getLogger("test"));
        assertTrue(database.connect());
        database.ensurePlayerExists(alice, "127.0.0.2");
        database.ensurePlayerExists(bob, "127.0.0.3");
        database.ensurePlayerExists(carol, "127.0.0.3");
    }

    @AfterEach
    void disconnect() {
        database.disconnect();
    }

    @Test
    void newPlayerGetsOneUniqueCodeFoundByItsOwner() {
        String code = database.getPlayerData(alice).code;
        assertTrue(code.matches("[A-Z0-9]{6}"), code);
        // A second call with a new address keeps the code the player already has.
        database.ensurePlayerExists(alice, "127.0.0.9");
        assertEquals(code, database.getPlayerData(alice).code);
        assertEquals(alice, database.getCodeOwner(code));
        assertFalse(code.equals(database.getPlayerData(bob).code));
        assertNull(database.getCodeOwner("NONE00"));
        assertNull(database.getPlayerData(UUID.randomUUID()));
    }

    @Test
    void windowClosesAfterTheLimitAndZeroTurnsItOff() throws Exception {
        assertTrue(database.isPlayerEligibleToRefer(alice, 24));
        // 25 * 60 * 60 * 1000 = 90,000,000 ms, which fits in an int, puts the first join 25 hours
        // back: past a 24-hour limit but still inside 26.
        TestDatabase.set(alice, "mojang_first_join", System.currentTimeMillis() - 25 * 60 * 60 * 1000);
        assertFalse(database.isPlayerEligibleToRefer(alice, 24));
        assertTrue(database.isPlayerEligibleToRefer(alice, 26));
        // A limit of 0 leaves the player eligible whatever the age.
        assertTrue(database.isPlayerEligibleToRefer(alice, 0));
    }

    @Test
    void referralCountsOnceAndFillsTheAddressLimit() {
        assertTrue(database.processReferral(bob, alice, "Survival", "127.0.0.3", "127.0.0.2"));
        // A second referral of bob is refused, and so is a referral from a player with no row, so
        // alice stays at one.
        assertFalse(database.processReferral(bob, alice, "Survival", "127.0.0.3", "127.0.0.2"));
        assertFalse(database.processReferral(UUID.randomUUID(), alice, "Survival", "127.0.0.3", "127.0.0.2"));
        assertEquals(1, database.getPlayerData(alice).referralsMade);
        assertTrue(database.getPlayerData(bob).hasBeenReferred);

        assertTrue(database.canIPMakeReferral("127.0.0.3", 2));
        assertTrue(database.processReferral(carol, alice, "Survival", "127.0.0.3", "127.0.0.2"));
        assertFalse(database.canIPMakeReferral("127.0.0.3", 2));
        assertTrue(database.canIPMakeReferral("127.0.0.3", 0));
        assertTrue(database.canIPMakeReferral("127.0.0.2", 1));
    }

    @Test
    void playtimeReplacesTheStoredTotal() {
        // The second value replaces the first instead of adding to it, which would give
        // 16,200,000.
        database.updatePlayerPlaytime(alice, 7_200_000L);
        database.updatePlayerPlaytime(alice, 9_000_000L);
        assertEquals(9_000_000L, database.getPlayerData(alice).totalPlaytime);
    }

    @Test
    void wrongPasswordFailsToConnect() {
        DatabaseManager wrong = new DatabaseManager(TestDatabase.HOST, TestDatabase.PORT, TestDatabase.NAME,
                TestDatabase.USER, "wrong", LoggerFactory.getLogger("test"));
        assertFalse(wrong.connect());
        assertFalse(wrong.isConnected());
        // A failed connect on another manager leaves this one connected; after disconnect,
        // reconnect opens it again.
        assertTrue(database.isConnected());
        database.disconnect();
        assertFalse(database.isConnected());
        assertTrue(database.reconnect());
    }
}
