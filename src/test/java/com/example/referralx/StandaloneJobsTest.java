/*
 * Checks standalone mode, where the server keeps all player data in standalone_data.yml. Each test
 * either starts empty or seeds that file before start. It then types console, player, perm and
 * papi lines through run and asserts the exact chat output. stored reads a field back from the
 * file, which shows when data reaches disk: at a quit, at the five-minute tracker, at an admin
 * save or at stop.
 */
package com.example.referralx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The standalone jobs (velocity.enabled false, the default), each through the stand-in server.
 */
class StandaloneJobsTest extends StandInTest {

    /**
     * This is standalone_data.yml under the server folder, where seed writes and stored reads.
     */
    private Path data() {
        return folder.resolve("plugins/ReferralX/standalone_data.yml");
    }

    /** Seeds standalone_data.yml before the start, e.g. players with known codes. */
    private void seed(String yaml) throws Exception {
        Files.createDirectories(data().getParent());
        Files.writeString(data(), yaml);
    }

    private static String player(String name, String fields) {
        // For example, player("Dave", "code: DAVE01\nfirstJoin: 0") gives "  <uuid>:\n    code:
        // DAVE01\n    firstJoin: 0\n". The (?m)^ pattern indents every field line four spaces
        // under the player's key.
        return "  " + uuid(name) + ":\n" + fields.replaceAll("(?m)^", "    ") + "\n";
    }

    private long stored(String name, String field) {
        // -1 marks a player or field missing from the file, which lets the first test see that
        // nothing was saved before the stop.
        return YamlConfiguration.loadConfiguration(data().toFile()).getLong("players." + uuid(name) + "." + field, -1);
    }

    @Test
    void enablesWithItsFilesAndCommandsAndSavesAtStop() throws Exception {
        start(null);
        assertTrue(Files.exists(folder.resolve("plugins/ReferralX/config.yml")));
        assertTrue(Files.exists(data()));
        // The first three lines come from the console, which can list and query but is refused
        // /refer.
        String out = run("/refer ABCDEF", "/referraltop", "/referraladmin mode", "join Alice 127.0.0.2");
        assertTrue(out.contains("[console] Only players can use this command."), out);
        assertTrue(out.contains("[console] No referrals yet."), out);
        assertTrue(out.contains("[console] Current Mode: Standalone"), out);
        // Alice has joined yet has no stored playtime, so her data does not reach the file before
        // the stop.
        assertEquals(-1, stored("Alice", "playtime"));
        server.stop();
        server = null;
        assertTrue(stored("Alice", "playtime") >= 0);
    }

    @Test
    void newPlayerGetsUniqueCodeKeptAfterRestart() throws Exception {
        start(null);
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3");
        String alice = code("Alice");
        assertNotNull(alice);
        // Two players get different codes.
        assertNotEquals(alice, code("Bob"));
        restart();
        run("join Alice 127.0.0.2");
        // After the restart Alice's code is read back from the file, not generated again.
        assertEquals(alice, code("Alice"));
    }

    @Test
    void referralShowsCodeAndProgressAndRefusesConsole() throws Exception {
        start(null);
        run("join Alice 127.0.0.2");
        String out = run("Alice /referral", "/referral");
        assertTrue(out.contains("[Alice] [ReferralX] Your referral code: " + code("Alice")), out);
        assertTrue(out.contains("[Alice] [ReferralX] Share it: new players type /refer CODE"), out);
        assertTrue(out.contains("[Alice] Successful referrals: 0\n[Alice] Playtime: 0 hours\n"
                + "[Alice] ✅ You are eligible to use referral codes!\n[Alice] Mode: Standalone"), out);
        assertTrue(out.contains("[console] Only players can use this command."), out);
        // Neither '<' nor '&' appears in the output, so every MiniMessage tag and '&' code in the
        // messages was rendered.
        assertFalse(out.contains("<") || out.contains("&"), out);
    }

    @Test
    void referRefusalsEachGiveTheirOwnMessage() throws Exception {
        // firstJoin 0 puts Dave's first join at the epoch, far outside the 24-hour window.
        seed("players:\n" + player("Alice", "code: ALICE1") + player("Dave", "code: DAVE01\nfirstJoin: 0"));
        start(null);
        // config.yml is written at start, so the edits follow it, and the reload line below
        // applies them.
        edit("plugins/ReferralX/config.yml", "maxReferralsPerIP: 3", "maxReferralsPerIP: 1");
        edit("plugins/ReferralX/config.yml", "maxReferralsPerPlayer: 5", "maxReferralsPerPlayer: 2");
        run("/referraladmin reload", "join Alice 127.0.0.2", "join Bob 127.0.0.3", "join Carol 127.0.0.3",
                "join Dave 127.0.0.4", "join Erin 127.0.0.5", "join Fay 127.0.0.6");
        assertEquals("[Bob] [ReferralX] Usage: /refer CODE\n", run("Bob /refer"));
        assertEquals("[Bob] [ReferralX] That referral code does not exist.\n", run("Bob /refer NOPE00"));
        // The lower-case "alice1" still matches Alice's code, so codes are compared regardless of
        // case.
        assertEquals("[Alice] [ReferralX] You cannot use your own referral code.\n", run("Alice /refer alice1"));
        assertEquals("[Dave] [ReferralX] Your time to use a referral code has passed.\n", run("Dave /refer ALICE1"));
        assertTrue(run("Bob /refer ALICE1").startsWith("[Bob] [ReferralX] Referral code accepted!"));
        assertEquals("[Bob] [ReferralX] You have already used a referral code.\n", run("Bob /refer ALICE1"));
        // Carol shares Bob's address, and Bob's referral has used up the limit of 1 per address.
        assertEquals("[Carol] [ReferralX] Your network has reached the referral limit.\n", run("Carol /refer ALICE1"));
        assertTrue(run("Erin /refer ALICE1").startsWith("[Erin] [ReferralX] Referral code accepted!"));
        // Erin's acceptance took Alice to 2, the per-player limit set above, so Fay is refused.
        assertEquals("[Fay] [ReferralX] That player has reached the maximum number of referrals.\n",
                run("Fay /refer ALICE1"));
    }

    @Test
    void goodCodeCountsAndRewardsPermissionTierThenPlaytimeTierThenDefaults() throws Exception {
        // Bob and Carol have played 11 hours; Carol also holds the vip tier.
        seed("players:\n" + player("Alice", "code: ALICE1") + player("Bob", "code: BOB001\nplaytime: 40000000")
                + player("Carol", "code: CAROL1\nplaytime: 40000000"));
        start(null);
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "join Carol 127.0.0.4", "join Erin 127.0.0.5",
                "perm Carol referralx.reward.vip");

        String out = run("Bob /refer ALICE1");
        // Bob has no reward permission, so his 11 hours earn the playtime tier.
        assertTrue(out.contains("[dispatch] give Bob gold_ingot 5\n[Bob] 10+ hours played: 5 gold ingots!"), out);
        assertTrue(out.contains("[Alice] [ReferralX] Bob used your referral code!"), out);
        assertTrue(out.contains("[dispatch] give Alice diamond 3\n[Alice] You received 3 diamonds, Alice, for referring a player!"), out);
        out = run("Carol /refer ALICE1");
        // Carol has the same playtime, but the vip permission tier takes precedence and the
        // playtime reward is not added.
        assertTrue(out.contains("[dispatch] give Carol emerald 2\n[Carol] VIP bonus: 2 emeralds!"), out);
        assertFalse(out.contains("gold_ingot"), out);
        out = run("Erin /refer ALICE1");
        // Erin has neither a tier permission nor the hours, so the default reward applies.
        assertTrue(out.contains("[dispatch] give Erin diamond 1\n[Erin] You received 1 diamond for using a referral code!"), out);

        assertEquals("[papi] 3\n", run("papi Alice %referralx_referrals%"));
        assertEquals("[papi] true\n", run("papi Erin %referralx_referred%"));
        // Alice's count is already in the file without a stop.
        assertEquals(3, stored("Alice", "referrals"));
    }

    @Test
    void topListsReferrersWithMedals() throws Exception {
        start(null);
        assertEquals("[console] No referrals yet.\n", run("/referraltop"));
        // The file is seeded only after this stop, because stopping writes the data file and could
        // replace an earlier seed.
        server.stop();
        seed("players:\n" + player("Alice", "code: ALICE1\nreferrals: 1") + player("Bob", "code: BOB001\nreferrals: 3")
                + player("Carol", "code: CAROL1\nreferrals: 2") + player("Dave", "code: DAVE01\nreferrals: 0")
                + player("Erin", "code: ERIN01\nreferrals: 1"));
        start(null);
        // These joins let the server remember the names it shows after the restart.
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "join Carol 127.0.0.4", "join Dave 127.0.0.5");
        // After a restart only Dave is online; the others are named as the server remembers them.
        // Erin has never joined, so she is "Unknown".
        restart();
        run("join Dave 127.0.0.5");
        String out = run("Dave /referraltop");
        assertTrue(out.startsWith("[Dave] [ReferralX] === Top Referrers ===\n[Dave] 🥇 #1 Bob - 3 referrals\n"
                + "[Dave] 🥈 #2 Carol - 2 referrals\n[Dave] 🥉 #3 "), out);
        // Alice and Erin tie at 1 referral, so the check is that both appear, not their order.
        assertTrue(out.contains(" Alice - 1 referrals") && out.contains(" Unknown - 1 referrals"), out);
        // Dave has no referrals and is left off the list.
        assertFalse(out.contains("Dave -"), out);
    }

    @Test
    void adminSubcommandsNeedThePermission() throws Exception {
        start(null);
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3");
        String alice = code("Alice");
        // Without referralx.admin even the read-only stats is refused.
        assertEquals("[Bob] [ReferralX] You do not have permission to do that.\n", run("Bob /referraladmin stats"));
        run("perm Bob referralx.admin");
        String usage = "[Bob] [ReferralX] Usage: /referraladmin reload, info NAME, reset NAME, stats, sync [NAME]\n";
        assertEquals(usage, run("Bob /referraladmin"));
        // An unknown subcommand gives the usage without the prefix, followed by a line of extra
        // commands.
        assertEquals(usage.replace("[ReferralX] ", "") + "[Bob] Additional commands: save, mode\n", run("Bob /referraladmin what"));
        // The partial name "Ali" still finds Alice.
        assertTrue(run("Bob /referraladmin info Ali").contains("[Bob] === Alice ===\n[Bob] Code: " + alice));
        assertEquals("[Bob] Usage: /referraladmin info NAME\n", run("Bob /referraladmin info"));
        assertEquals("[Bob] [ReferralX] Player not found.\n", run("Bob /referraladmin info Nobody"));
        assertEquals("[Bob] ❌ Sync command only available in Velocity mode\n", run("Bob /referraladmin sync"));
        assertTrue(run("Bob /referraladmin mode").contains("[Bob] Current Mode: Standalone"));
        assertEquals("[Bob] ✅ Saved all standalone data\n", run("Bob /referraladmin save"));
        // The save command wrote Bob's playtime to the file.
        assertTrue(stored("Bob", "playtime") >= 0);
        assertEquals("[Bob] ✅ Reset Alice (standalone mode)\n", run("Bob /referraladmin reset Alice"));
        // Resetting Alice gives her a new code.
        assertNotEquals(alice, code("Alice"));

        edit("plugins/ReferralX/config.yml", "maxReferralsPerPlayer: 5", "maxReferralsPerPlayer: 7");
        assertTrue(run("Bob /referraladmin reload").contains("[Bob] [ReferralX] Configuration reloaded.\n"));
        String stats = run("Bob /referraladmin stats");
        assertTrue(stats.contains("[Bob] Total players: 2\n[Bob] Players with codes: 2\n[Bob] Total referrals: 0"), stats);
        // The 7 shows that reload read the edited file.
        assertTrue(stats.contains("[Bob] Max Referrals per Player: 7"), stats);
    }

    @Test
    void playtimeAndReferralsSurviveRestart() throws Exception {
        start(null);
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3");
        String alice = code("Alice");
        run("Bob /refer " + alice);
        Thread.sleep(20);
        run("quit Bob");
        long afterQuit = stored("Bob", "playtime");
        // Quitting adds the 20 ms session to the stored playtime right away.
        assertTrue(afterQuit >= 20, "quit folds the session in: " + afterQuit);
        run("join Bob 127.0.0.3");
        Thread.sleep(20);
        run("wait 6000");
        assertTrue(stored("Bob", "playtime") >= afterQuit + 20, "the 5-minute tracker saves the running session");

        restart();
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "perm Alice referralx.admin");
        String info = run("Alice /referraladmin info Bob");
        assertTrue(info.contains("[Alice] Referred: Yes\n"), info);
        // After the restart the referrer is still named.
        assertTrue(info.contains("[Alice] Referred By: Alice\n"), info);
        assertTrue(run("Alice /referraladmin info Alice").contains("[Alice] Referrals: 1\n"));
        assertTrue(stored("Bob", "playtime") >= afterQuit + 20);
    }

    @Test
    void addressLimitHoldsAfterRestart() throws Exception {
        seed("players:\n" + player("Alice", "code: ALICE1"));
        start(null);
        run("join Alice 127.0.0.2", "join Bob 127.0.0.3", "join Carol 127.0.0.3", "join Dave 127.0.0.3",
                "Bob /refer ALICE1", "Carol /refer ALICE1", "Dave /refer ALICE1");
        restart();
        run("join Erin 127.0.0.3");
        // The address count survives the restart, so Erin, the fourth from that address, is
        // refused.
        assertEquals("[Erin] [ReferralX] Your network has reached the referral limit.\n", run("Erin /refer ALICE1"));
    }

    @Test
    void placeholdersAnswerFromThePublicApi() throws Exception {
        start(null);
        run("join Alice 127.0.0.2");
        String alice = code("Alice");
        // The fields answer in order: code, referrals 0, referred false, playtime 0, eligible,
        // address allowed, hours left, then the limits 5, 24 and 3. The unknown
        // %referralx_nothing% is left as typed.
        String out = run("papi Alice %referralx_code% %referralx_referrals% %referralx_referred% %referralx_playtime% "
                + "%referralx_eligible% %referralx_ip_can_refer% %referralx_time_remaining% %referralx_max_referrals% "
                + "%referralx_time_limit% %referralx_max_ip_referrals% %referralx_nothing%");
        // Just under 24 hours remain, which truncates to 23 once a millisecond has passed.
        assertTrue(out.matches("\\[papi\\] " + alice + " 0 false 0 true true 2[34] 5 24 3 %referralx_nothing%\n"), out);
    }
}
