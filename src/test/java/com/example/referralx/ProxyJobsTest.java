/*
 * Exercises proxy mode end to end, with a server and a proxy in front of it over the real
 * database. Before each test the tables are cleared and the server's copied config.yml is switched
 * to proxy mode. Each test then writes the proxy's own config and starts both through
 * start("Survival"). It types console lines with run and checks both the chat lines printed and
 * the rows read back through TestDatabase. The "wait N" lines come before checks whose replies
 * arrive later, such as a code search.
 */
package com.example.referralx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The proxy-mode jobs: the stand-in proxy in front of the stand-in server, over the real MariaDB.
 */
class ProxyJobsTest extends StandInTest {

    @BeforeEach
    void configure() throws Exception {
        // Clearing the tables first keeps rows and counts from an earlier test out of this one.
        TestDatabase.reset();
        Path serverConfig = folder.resolve("plugins/ReferralX/config.yml");
        Files.createDirectories(serverConfig.getParent());
        // The config comes from the built resources, with each two-space-indented "enabled: false"
        // set to true, which turns on the proxy mode that is off by default.
        Files.writeString(serverConfig, Files.readString(PLUGIN.toPath().resolve("config.yml"))
                .replace("  enabled: false", "  enabled: true"));
    }

    /** Writes the proxy's config.yml; with none, the proxy writes its default at start. */
    private void proxyConfig(int maxReferralsPerIP) throws Exception {
        // The proxy keeps its files under a lower-case referralx folder, apart from the server's
        // plugins/ReferralX.
        Path config = folder.resolve("proxy/plugins/referralx/config.yml");
        Files.createDirectories(config.getParent());
        // Written as YAML flow maps, and only the per-address limit varies: with 1, as in the
        // referral test, a single referral uses up an address.
        Files.writeString(config, "enabledServers: [Survival]\n"
                + "database: {host: " + TestDatabase.HOST + ", port: " + TestDatabase.PORT + ", database: " + TestDatabase.NAME
                + ", username: " + TestDatabase.USER + ", password: " + TestDatabase.PASSWORD + "}\n"
                + "referral: {maxReferralsPerPlayer: 5, referralTimeLimit: 24, maxReferralsPerIP: " + maxReferralsPerIP + "}\n");
    }

    private static UUID id(String name) {
        return UUID.fromString(uuid(name));
    }

    @Test
    void proxyConnectsCreatesTablesAndSavesAtShutdown() throws Exception {
        proxyConfig(3);
        start("Survival");
        assertTrue(String.join("\n", server.output).contains("Successfully connected to MySQL database!"));
        // Taken before the join, so online is an upper bound on how long Alice was connected.
        long joined = System.currentTimeMillis();
        run("join Alice 127.0.0.2", "wait 25");
        Thread.sleep(200);
        run("/referraladmin sync Alice", "wait 5");
        Thread.sleep(200);
        server.stop();
        long online = System.currentTimeMillis() - joined;
        assertTrue(server.output.get(server.output.size() - 1).endsWith("ReferralX Velocity saved all data and shut down!"));
        server = null;
        // The sync, the server's last report and the proxy's final save count each span once.
        long total = Long.parseLong(TestDatabase.get(id("Alice"), "total_playtime"));
        // The two 200 ms sleeps while Alice is online give the lower bound of 400; a total above
        // online would mean some span was counted twice.
        assertTrue(total >= 400 && total <= online, total + " of " + online);
    }

    @Test
    void wrongPasswordLogsErrorsWithoutCrashing() throws Exception {
        // There is no proxyConfig call here, so the proxy writes its default config, and the
        // database refuses its placeholder password.
        start("Survival");
        assertTrue(Files.readString(folder.resolve("proxy/plugins/referralx/config.yml")).contains("your_password"));
        String started = String.join("\n", server.output);
        assertTrue(started.contains("Access denied for user 'root'"), started);
        assertTrue(started.contains("Failed to connect to database! Plugin will not function properly."), started);
        String out = run("join Alice 127.0.0.2", "wait 25");
        assertTrue(out.contains("Database not connected! Player data may not be saved."), out);
    }

    @Test
    void loginSyncsTheDatabaseCodeToTheServer() throws Exception {
        proxyConfig(3);
        start("Survival");
        String out = run("join Alice 127.0.0.2", "Alice /referral", "wait 40");
        // The code is read from the table, so the match below shows that the server displays the
        // database's code.
        String code = TestDatabase.get(id("Alice"), "code");
        assertTrue(out.contains("[Alice] [ReferralX] Loading your referral data from database...\n"
                + "[Alice] [ReferralX] Your referral code: " + code + "\n"), out);
        assertTrue(out.contains("[Alice] Successful referrals: 0\n[Alice] Playtime: 0 hours\n[Alice] Mode: Velocity Network"), out);

        // The count is changed only in the table before the restart, so the 2 seen later shows the
        // server reads its numbers from the database on the next join.
        TestDatabase.set(id("Alice"), "referrals_made", 2);
        restart();
        run("join Alice 127.0.0.2", "wait 25");
        out = run("Alice /referral");
        assertTrue(out.startsWith("[Alice] [ReferralX] Your referral code: " + code + "\n"), out);
        assertTrue(out.contains("[Alice] Successful referrals: 2\n"), out);
    }

    @Test
    void referChecksAndRecordsThroughTheProxy() throws Exception {
        proxyConfig(1);
        start("Survival");
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "join Carol 127.0.0.3", "join Dave 127.0.0.4", "wait 25");
        String alice = TestDatabase.get(id("Alice"), "code");
        // A first join 25 hours back lies outside the 24-hour referralTimeLimit that proxyConfig
        // sets.
        TestDatabase.set(id("Dave"), "mojang_first_join", System.currentTimeMillis() - 25 * 60 * 60 * 1000);

        assertTrue(run("Bob /refer NOPE00", "wait 5").endsWith("[Bob] [ReferralX] That referral code does not exist.\n"));
        // There is no wait line here: the own-code refusal is printed in full by the command
        // alone.
        assertEquals("[Alice] [ReferralX] You cannot use your own referral code.\n", run("Alice /refer " + alice));
        assertTrue(run("Dave /refer " + alice, "wait 5").endsWith("[Dave] [ReferralX] Your time to use a referral code has passed.\n"));

        String out = run("Bob /refer " + alice, "wait 5");
        assertTrue(out.contains("[Bob] [ReferralX] Referral code accepted!\n"), out);
        assertTrue(out.contains("[Bob] ✅ Successfully used referral code!\n"), out);
        assertTrue(out.contains("[Alice] 🎉 Bob used your referral code!\n"), out);
        assertTrue(out.contains("[dispatch] give Bob diamond 1\n[Bob] You received 1 diamond for using a referral code!"), out);
        assertTrue(out.contains("[dispatch] give Alice diamond 3\n"), out);
        assertEquals("1", TestDatabase.get(id("Alice"), "referrals_made"));
        // Bob's referred_by holds Alice's UUID, which is checked by looking up that row's code.
        assertEquals(alice, TestDatabase.get(UUID.fromString(TestDatabase.get(id("Bob"), "referred_by")), "code"));

        // Carol shares Bob's address, and with maxReferralsPerIP at 1, Bob's referral already used
        // it up.
        assertTrue(run("Carol /refer " + alice, "wait 5").endsWith("[Carol] [ReferralX] Your network has reached the referral limit.\n"));
        // Bob reconnects so his state is loaded again. The regex strips lines starting with
        // "[referralx", which leaves just the reply.
        assertEquals("[Bob] [ReferralX] You have already used a referral code.\n",
                run("quit Bob", "join Bob 127.0.0.3", "wait 25", "Bob /refer " + alice).replaceAll("(?m)^\\[referralx.*\\n", ""));
        assertEquals("1", TestDatabase.get(id("Alice"), "referrals_made"));
    }

    @Test
    void unknownServerIdTimesOut() throws Exception {
        proxyConfig(3);
        // The server now calls itself Lobby while the proxy serves only Survival, so the code
        // search gets no answer.
        edit("plugins/ReferralX/config.yml", "serverId: Survival", "serverId: Lobby");
        start("Survival");
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "wait 25");
        String out = run("Bob /refer ABCDEF", "wait 199");
        // After 199 waits only the search line has appeared, and one more wait brings the timeout,
        // so it fires at the 200th.
        assertEquals("[Bob] [ReferralX] Searching for referral code in database...\n", out);
        assertEquals("[Bob] ❌ Search timed out. Try again.\n", run("wait 1"));
    }

    @Test
    void playtimeReachesTheDatabase() throws Exception {
        proxyConfig(3);
        start("Survival");
        run("join Alice 127.0.0.2", "wait 25");
        Thread.sleep(30);
        run("quit Alice", "wait 2");
        long afterQuit = Long.parseLong(TestDatabase.get(id("Alice"), "total_playtime"));
        // At least the 30 ms slept before the quit reaches the row.
        assertTrue(afterQuit >= 30, "UPDATE_DATA at quit: " + afterQuit);

        run("join Alice 127.0.0.2", "wait 25");
        Thread.sleep(30);
        // 6000 waits span the five-minute playtime tracker and the periodic save, so the second
        // session is stored without a quit.
        run("wait 6000");
        long afterTimers = Long.parseLong(TestDatabase.get(id("Alice"), "total_playtime"));
        assertTrue(afterTimers >= afterQuit + 30, "the tracker and the periodic save: " + afterTimers);
    }

    @Test
    void adminCommandsInProxyMode() throws Exception {
        proxyConfig(3);
        start("Survival");
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "wait 25", "perm Alice referralx.admin");
        // The count is set only in the table, so the 4 that info shows below must come from the
        // sync.
        TestDatabase.set(id("Bob"), "referrals_made", 4);
        assertEquals("[Alice] ✅ Requested sync for Bob\n", run("Alice /referraladmin sync Bob"));
        run("wait 5");
        String info = run("Alice /referraladmin info Bob");
        assertTrue(info.contains("[Alice] Referrals: 4\n"), info);
        assertTrue(info.contains("[Alice] Mode: Velocity Network\n[Alice] Synced: Yes\n"), info);
        assertEquals("[Alice] ✅ Requested sync for all online players\n", run("Alice /referraladmin sync"));

        String stats = run("Alice /referraladmin stats");
        // Both online players count as synced, and no requests remain pending after the syncs.
        assertTrue(stats.contains("[Alice] Velocity mode, server ID: Survival\n[Alice] Database Mode: Enabled\n"
                + "[Alice] Synced Players: 2\n[Alice] Pending Requests: 0\n"), stats);
        assertTrue(run("Alice /referraladmin mode").contains("[Alice] Current Mode: Velocity Network\n"));
        assertEquals("[Alice] ❌ Save command only available in standalone mode\n", run("Alice /referraladmin save"));
        assertEquals("[Alice] ❌ Reset command requires Velocity database support\n", run("Alice /referraladmin reset Bob"));
        assertFalse(Files.exists(folder.resolve("plugins/ReferralX/standalone_data.yml")));
    }
}
