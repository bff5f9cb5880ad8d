package ai.resourcepack.punishments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.api.DialogEngine;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * The punishment panel screens, with and without Dialog Engine present.
 */
class PanelTest extends Harness {

    void startWithEngine() throws Exception {
        server = new StandInServer(folder.toFile(), System.out);
        // true starts the server with Dialog Engine loaded.
        server.start(true);
    }

    /** The last screen the player was shown, and what followed it. */
    String screen(StandInPlayer p) {
        List<String> m = p.messages;
        // On an empty list i is -1. It is then clamped to 0, which gives an empty string.
        int i = m.size() - 1;
        while (i > 0 && !m.get(i).startsWith("== ")) i--;
        return String.join("\n", m.subList(Math.max(i, 0), m.size()));
    }

    @Test
    void startsWithThePanelOn() throws Exception {
        startWithEngine();
        line("ok  Panel: /punish opens it");
        assertFalse(printed("Dialog Engine has no"));
        // Exactly these five screens are registered, no more.
        assertEquals(Set.of("punishments:confirm", "punishments:history", "punishments:panel",
                "punishments:players", "punishments:warned"), DialogEngine.api().ids());
    }

    @Test
    void punishListsPlayersAndOpensTheirPanel() throws Exception {
        startWithEngine();
        console("op Ann");
        StandInPlayer ann = join("Ann", "203.0.113.8");
        // Ann and Cat are hidden from the list, leaving seven players. At six a page that is Bob
        // to Hal on page 1 and Ivy alone on page 2.
        for (String n : List.of("Bob", "Cat", "Dan", "Eve", "Fay", "Gus", "Hal", "Ivy")) join(n, "203.0.113.9");
        ann.hidden.add(server.getPlayerExact("Cat").getUniqueId());
        as(ann, "/punish");
        assertTrue(screen(ann).contains("Page 1 of 2\n[1] Bob\n[2] Dan\n[3] Eve\n[4] Fay\n[5] Gus\n[6] Hal\n[7] Next"), screen(ann));
        console("click Ann 7");
        assertTrue(screen(ann).endsWith("Page 2 of 2\n[1] Ivy\n[2] Previous"), screen(ann));
        console("click Ann 1");
        assertTrue(screen(ann).startsWith("== Punish Ivy ==\n[online] Online\nWarnings: 0"), screen(ann));
    }

    @Test
    void withoutTheEnginePunishSaysSo() throws Exception {
        start();
        console("op Ann");
        StandInPlayer ann = join("Ann", "203.0.113.8");
        as(ann, "/punish Ann");
        assertTrue(told(ann, "The punishment panel needs Dialog Engine"));
    }

    @Test
    void panelMutesLiftsAndConfirmsBansOnce() throws Exception {
        startWithEngine();
        // Dan may open the panel but may not mute, so the mute button is refused.
        console("op Ann", "perm Dan punishments.punish");
        StandInPlayer ann = join("Ann", "203.0.113.8");
        StandInPlayer dan = join("Dan", "203.0.113.9");
        join("Bob", "203.0.113.7");
        as(dan, "/punish Bob");
        console("click Dan 2");
        assertTrue(told(dan, "You do not have permission"));
        as(ann, "/punish Bob");
        console("input Ann punish_reason ban_evasion", "input Ann punish_length 7d", "input Ann punish_silent on", "click Ann 2");
        assertTrue(told(ann, "Muted Bob (7d): Ban evasion"));
        assertTrue(printed("[Silent] Ann muted Bob"));
        // Time has passed since the 7d mute began, so the remainder shows as 6d 23h.
        assertTrue(screen(ann).contains("Muted: 6d 23h left") && screen(ann).contains("[6] Unmute"), screen(ann));
        console("click Ann 6");
        assertTrue(told(ann, "Unmuted Bob."));
        assertTrue(screen(ann).contains("Muted: No") && !screen(ann).contains("Unmute"), screen(ann));
        console("click Ann 4");
        assertTrue(screen(ann).startsWith("== Temporarily ban Bob? ==\nThis ban lasts 7d.\nReason: Ban evasion"), screen(ann));
        // The first click runs without settling, so both confirm clicks land before the ban is
        // done. Only one ban may result.
        server.console("click Ann 1");
        console("click Ann 1");
        assertEquals(1, ann.messages.stream().filter(m -> m.contains("Banned Bob")).count());
        assertTrue(screen(ann).contains("[6] Unban"), screen(ann));
        console("click Ann 6");
        assertTrue(told(ann, "Unbanned Bob."));
        // The permanent ban's confirmation is refused once Ann loses the ban permission.
        console("click Ann 5", "perm Ann punishments.ban false", "click Ann 1");
        assertTrue(told(ann, "You do not have permission"));
        StandInPlayer cat = join("Cat", "203.0.113.10");
        as(ann, "/punish Cat");
        console("click Ann 3");
        assertTrue(printed("[kick Cat]"));
        // The kick closed Ann's screen, so the next click has nothing to act on.
        console("click Ann 1");
        assertTrue(printed("Ann has no screen open."));
        assertFalse(cat.isOnline());
    }

    @Test
    void historyPagesAndRevokes() throws Exception {
        startWithEngine();
        console("op Ann");
        StandInPlayer ann = join("Ann", "203.0.113.8");
        join("Bob", "203.0.113.7");
        console("warn Bob first");
        // One warning and twelve mutes make thirteen records. Page 1 holds twelve revoke buttons,
        // and the oldest, #1, falls to page 2.
        for (int i = 1; i <= 12; i++) console("mute Bob 1h m" + i);
        as(ann, "/history Bob");
        assertTrue(screen(ann).contains("Page 1 of 2\n[1] Revoke #"), screen(ann));
        assertTrue(screen(ann).endsWith("[13] Previous\n[14] Next"), screen(ann));
        console("click Ann 14");
        assertTrue(screen(ann).contains("#1 Warning · Active: first (By Console"), screen(ann));
        console("click Ann 1");
        assertTrue(told(ann, "Revoked punishment #1 (Warning) of Bob."));
        // After a revoke the same page is shown again, with the record marked revoked.
        assertTrue(screen(ann).contains("#1 Warning · Revoked by Ann: first"), screen(ann));
        assertTrue(screen(ann).contains("Page 2 of 2"), screen(ann));
    }

    @Test
    void warnedScreenShowsUntilAcknowledged() throws Exception {
        startWithEngine();
        StandInPlayer bob = join("Bob", "203.0.113.7");
        StandInPlayer cat = join("Cat", "203.0.113.8");
        // Cat is offline when warned, so her screen waits for her next join.
        server.quit(cat);
        console("warn Bob spamming", "warn Cat later");
        assertTrue(screen(bob).startsWith("== You were warned ==\nReason: spamming"), screen(bob));
        console("click Bob 1");
        join("Cat", "203.0.113.8");
        await(() -> screen(cat).startsWith("== You were warned ==\nReason: later"));
        console("click Cat 1");
        for (StandInPlayer p : List.of(bob, cat)) {
            server.quit(p);
            p.messages.clear();
            join(p.getName(), "203.0.113.7");
        }
        // After acknowledgement the warning screen must not return at later joins.
        for (int i = 0; i < 45; i++) server.tick();
        settle();
        assertFalse(told(bob, "You were warned") || told(cat, "You were warned"));
    }
}
