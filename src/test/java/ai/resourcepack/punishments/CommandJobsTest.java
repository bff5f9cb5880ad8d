package ai.resourcepack.punishments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The command and enforcement jobs, run as the console and players run them. */
class CommandJobsTest extends Harness {

    @Test
    void warnCountsEscalatesAndUnwarns() throws Exception {
        start();
        StandInPlayer bob = join("Bob", "203.0.113.7");
        // "-s" makes the second warning silent. The third one reaches the escalation threshold.
        console("warn Bob one", "warn Bob -s two", "warn Bob three");
        assertTrue(told(bob, "(warnings: 3)"));
        // Waits for the escalation mute, which comes after the third warning is recorded.
        line("Muted Bob (1h): Reached 3 warnings");
        console("unwarn Bob");
        assertTrue(printed("Removed the latest warning of Bob."));
        console("unwarn");
        assertTrue(printed("Usage: /unwarn <player>"));

        // Mod holds only the warn permission, so the escalation command run as Mod is refused and
        // Cat stays unmuted.
        server.console("perm Mod punishments.warn");
        StandInPlayer mod = join("Mod", "203.0.113.9");
        StandInPlayer cat = join("Cat", "203.0.113.10");
        for (String r : new String[] {"a", "b", "c"}) as(mod, "/warn Cat " + r);
        assertTrue(told(mod, "you may not run the escalation command /mute Cat 1h Reached 3 warnings"));
        assertFalse(told(cat, "You were muted"));
    }

    @Test
    void muteBlocksChatCommandsSignsAndBooksUntilLiftedOrOver() throws Exception {
        // Blocked commands become msg and history only, and book editing is blocked while muted.
        configure(c -> c.replace("[msg, tell, w, me, r, mail]", "[msg, history]").replace("block-books: false", "block-books: true"));
        start();
        StandInPlayer bob = join("Bob", "203.0.113.7");
        console("mute Bob 10m flooding");
        assertTrue(told(bob, "You were muted by Console for 10m: flooding"));
        for (String typed : new String[] {"hello", "/msg Ann hi", "/x:msg Ann hi", "/hist Ann"}) {
            // Cleared so each check sees only the reply to that one line.
            bob.messages.clear();
            as(bob, typed);
            assertTrue(told(bob, "You are muted for another"), typed);
        }
        // warn is not on the blocked list, so the mute check lets it through and the permission
        // check answers instead.
        as(bob, "/warn");
        assertTrue(told(bob, "You do not have permission"));
        server.console("sign Bob hi");
        server.console("book Bob hi");
        assertTrue(printed("sign cancelled") && printed("book cancelled"));
        console("unmute Bob");
        assertTrue(told(bob, "You are no longer muted."));
        as(bob, "hello again");
        assertTrue(printed("<Bob> hello again"));
        // A second unmute finds nothing to lift.
        console("unmute Bob");
        assertTrue(printed("Bob is not muted."));

        console("mute Bob 1s");
        // 1100 ms is past the 1s length, so the mute has run out.
        Thread.sleep(1100);
        as(bob, "free");
        assertTrue(printed("<Bob> free"));
        // A silent mute with no length takes the default mute length.
        console("mute Bob -s");
        as(bob, "quiet");
        assertFalse(printed("<Bob> quiet"));
        bob.messages.clear();
        // Ids here are 1 for the 10m mute, 2 for the 1s mute and 3 for the current one. Revoking
        // the expired #2 leaves #3 in force.
        console("punishments revoke 2");
        as(bob, "still quiet");
        assertFalse(printed("<Bob> still quiet") || told(bob, "You are no longer muted."));
    }

    @Test
    void kickNeedsAnOnlineTarget() throws Exception {
        start();
        join("Bob", "203.0.113.7");
        console("kick Bob -s afk");
        assertTrue(printed("[kick Bob] You were kicked.") && printed("Reason: afk"));
        // Bob was removed by the first kick, so there is no one left to kick.
        console("kick Bob");
        assertTrue(printed("Bob is not online."));
    }

    @Test
    void bansRefuseJoinsUntilUnbanned() throws Exception {
        start();
        join("Bob", "203.0.113.7");
        console("tempban Bob 2h griefing");
        assertTrue(printed("[kick Bob] You are banned from this server."));
        // join returns null when the server refuses the login.
        assertNull(join("Bob", "203.0.113.7"));
        assertTrue(printed("[refused Bob] You are banned"));
        console("ban Bob cheating");
        assertTrue(printed("Bob was already banned; the old ban has been replaced."));
        assertNull(join("Bob", "203.0.113.7"));
        assertTrue(printed("You are permanently banned"));
        console("unban Bob");
        assertNotNull(join("Bob", "203.0.113.7"));
        // A tempban needs a player the server has met before.
        console("unban Bob", "tempban Nobody 1d");
        assertTrue(printed("Bob is not banned.") && printed("No player called Nobody has ever joined."));
    }

    @Test
    void ipBansNeedPermissionSkipLanAndCatchOtherAccounts() throws Exception {
        start();
        join("Bob", "203.0.113.7");
        StandInPlayer alt = join("Alt", "203.0.113.7");
        join("Lan", "192.168.1.20");
        // The ban permission alone does not allow the -ip flag.
        server.console("perm Mod punishments.ban");
        StandInPlayer mod = join("Mod", "198.51.100.1");
        as(mod, "/ban Bob -ip evading");
        assertTrue(told(mod, "You do not have permission"));
        // Local network addresses are refused for address bans.
        console("ban Lan -ip x");
        assertTrue(printed("The address of Lan is a local network address"));
        console("ban Bob -ip evading");
        // Alt shares Bob's address, so the address ban removes Alt too.
        assertFalse(alt.isOnline());
        assertTrue(printed("[kick Alt]"));
        server.console("perm Ex punishments.exempt");
        // The exempt permission lets Ex in despite the address ban. Alt is let in, then removed
        // once the ban check finishes.
        assertNotNull(join("Ex", "203.0.113.7"));
        assertNotNull(join("Alt", "203.0.113.7"));
        await(() -> !alt.isOnline());
        assertTrue(server.getPlayerExact("Ex") != null);
        // Console may ban an exempt player. Ex's own ban is what refuses the join, so its reason,
        // not the address ban's, is shown.
        console("ban Ex griefing");
        console("ban Alt -ip again");
        assertNull(join("Ex", "203.0.113.7"));
        assertTrue(line("[refused Ex]").contains("griefing"));
    }

    @Test
    void offlineWarningsAreShownAtNextJoinOnce() throws Exception {
        start();
        StandInPlayer bob = join("Bob", "203.0.113.7");
        // Bob is offline when warned, so the warning waits for his next join.
        server.quit(bob);
        console("warn Bob spamming");
        join("Bob", "203.0.113.7");
        await(() -> told(bob, "You were warned by Console: spamming"));
        settle();
        server.quit(bob);
        bob.messages.clear();
        join("Bob", "203.0.113.7");
        // Sixty ticks give any delayed notice time to show; none may.
        for (int i = 0; i < 60; i++) server.tick();
        settle();
        assertFalse(told(bob, "You were warned"));
    }

    @Test
    void historyListsRecordsInChat() throws Exception {
        start();
        StandInPlayer bob = join("Bob", "203.0.113.7");
        console("warn Bob spamming", "mute Bob 1h", "unmute Bob", "kick Bob bye", "history Bob");
        // Warn, mute and kick make three punishments. Unmute revokes one rather than adding one.
        assertTrue(printed("History of Bob: 3 punishments, 1 active warnings."));
        assertTrue(line("Kick bye by Console").endsWith(" "));
        assertTrue(line("Temporary mute (1h) No reason given by Console").endsWith("revoked by Console"));
        assertTrue(line("Warning spamming").endsWith("active"));
        console("history Nobody", "history");
        assertTrue(printed("No player called Nobody has ever joined.") && printed("Usage: /history <player>"));
        // Ann is made an operator before she joins, so history opens for her.
        server.console("op Ann");
        StandInPlayer ann = join("Ann", "203.0.113.8");
        as(ann, "/history Bob");
        assertTrue(told(ann, "History of Bob"));
        assertNotNull(bob);
    }

    @Test
    void reloadRenamesCommandsAndRevokeTakesIds() throws Exception {
        start();
        join("Bob", "203.0.113.7");
        console("warn Bob one");
        // Disables kick and renames warn to caution with the alias wn.
        configure(c -> c.replace("kick: {enabled: true, name: kick, aliases: []}", "kick: {enabled: false}")
                .replace("warn: {enabled: true, name: warn, aliases: []}", "warn: {enabled: true, name: caution, aliases: [wn]}"));
        console("punishments reload");
        assertTrue(printed("Configuration and messages reloaded."));
        // The old names are gone from the command map after the reload.
        assertNull(server.getCommandMap().getCommand("kick"));
        assertNull(server.getCommandMap().getCommand("warn"));
        console("wn Bob two", "caution Bob three");
        // The count of 3 includes the warning given before the reload.
        assertTrue(printed("Warned Bob: three (3 warnings)"));
        // "#1" and "1" name the same id, so the second revoke finds it already lifted.
        console("punishments revoke #1", "punishments revoke 1", "punishments revoke 99", "punishments revoke x");
        assertTrue(printed("Revoked punishment #1 (Warning) of Bob."));
        assertTrue(printed("Punishment #1 is already lifted or expired."));
        assertTrue(printed("There is no punishment with id #99.") && printed("There is no punishment with id #x."));
    }

    @Test
    void tabCompletesNamesLengthsReasonsAndFlags() throws Exception {
        start();
        join("Bob", "203.0.113.7");
        join("Bea", "203.0.113.8");
        StandInPlayer ann = join("Ann", "203.0.113.9");
        ann.op = true;
        // Bea is hidden from Ann, so Ann's completion lists only Bob while the console sees both.
        ann.hidden.add(server.getPlayerExact("Bea").getUniqueId());
        server.console("tab Ann /ban B");
        server.console("tab console ban B");
        server.console("tab console mute Bob 1");
        server.console("tab console ban Bob 1d #h");
        server.console("tab console tempban Bob 1d -");
        server.console("tab console punishments re");
        server.console("tab console mute Bob ");
        // One line per tab call, in order. Bare "1" keeps only lengths starting with 1, and an
        // empty argument lists every length, then every preset.
        assertEquals(
                java.util.List.of("[tab] Bob", "[tab] Bea, Bob", "[tab] 1h, 1d", "[tab] #hacking", "[tab] -s, -ip", "[tab] reload, revoke",
                        "[tab] 30m, 1h, 1d, 7d, 30d, perm, #hacking, #spam, #toxicity, #advertising, #ban-evasion"),
                server.output.stream().filter(l -> l.startsWith("[tab]")).toList());
    }
}
