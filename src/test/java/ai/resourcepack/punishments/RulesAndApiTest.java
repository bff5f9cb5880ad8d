package ai.resourcepack.punishments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.punishments.api.Punishment;
import ai.resourcepack.punishments.api.Punishments;
import ai.resourcepack.punishments.api.PunishmentsAPI;
import ai.resourcepack.punishments.api.event.PunishmentEvent;
import ai.resourcepack.punishments.api.event.PunishmentPreEvent;
import ai.resourcepack.punishments.api.event.PunishmentRevokeEvent;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The rules the commands rest on, and the public API. */
class RulesAndApiTest extends Harness {

    @Test
    void presetsReasonsAndDefaultLengths() throws Exception {
        // With reasons required, the console may still omit one, but a player may not.
        configure(c -> c.replace("require-reason: false", "require-reason: true"));
        start();
        join("Bob", "203.0.113.7");
        server.console("op Ann");
        StandInPlayer ann = join("Ann", "203.0.113.8");
        // A known preset gives its title with any extra text in brackets. An unknown one such as
        // #typo is kept as typed.
        console("warn Bob #spam links", "warn Bob #spam", "warn Bob #typo", "warn Bob", "warn Bob default skin");
        assertTrue(printed("Warned Bob: Spam (links)") && printed("Warned Bob: Spam (2") && printed("Warned Bob: default skin"));
        assertTrue(printed("Warned Bob: #typo") && printed("Warned Bob: No reason given"));
        as(ann, "/warn Bob");
        assertTrue(told(ann, "You must give a reason."));
        // The defaults are 1h for a mute, 1d for the hacking preset and 1d for a tempban.
        console("mute Bob", "mute Bob #hacking", "tempban Bob");
        assertTrue(printed("Muted Bob (1h)") && printed("Muted Bob (1d): Hacking") && printed("Banned Bob (1d)"));
    }

    @Test
    void limitsCapAndRefuse() throws Exception {
        start();
        join("Bob", "203.0.113.7");
        server.console("op Hel");
        // The helper limit caps mutes at 1d and tempbans at 7d and forbids permanent bans.
        server.console("perm Hel punishments.limit.helper");
        StandInPlayer hel = join("Hel", "203.0.113.8");
        as(hel, "/mute Bob 30d");
        assertTrue(told(hel, "The length was shortened to your limit of 1d.") && told(hel, "Muted Bob (1d)"));
        as(hel, "/ban Bob");
        assertTrue(told(hel, "You are not allowed to ban permanently"));
        as(hel, "/tempban Bob 30d");
        assertTrue(told(hel, "shortened to your limit of 7d.") && told(hel, "Banned Bob (7d)"));
    }

    @Test
    void selfAndExemptTargetsAreRefusedOnlineAndOffline() throws Exception {
        start();
        server.console("op Ann");
        server.console("perm Ex punishments.exempt");
        StandInPlayer ann = join("Ann", "203.0.113.8");
        StandInPlayer ex = join("Ex", "203.0.113.9");
        as(ann, "/warn Ann");
        as(ann, "/kick Ex");
        assertTrue(told(ann, "You cannot punish yourself.") && told(ann, "Ex is exempt from punishments."));
        // Exemption still applies while the target is offline; only the console passes it.
        server.quit(ex);
        ann.messages.clear();
        as(ann, "/ban Ex");
        assertTrue(told(ann, "Ex is exempt from punishments."));
        console("ban Ex");
        assertTrue(printed("Banned Ex (permanent)"));
    }

    @Test
    void silentAndBroadcastModesChooseTheAudience() throws Exception {
        // Warnings are announced to no one and kicks to staff only.
        configure(c -> c.replace("  warn: everyone", "  warn: none").replace("  kick: everyone", "  kick: staff"));
        start();
        server.console("op Ann");
        StandInPlayer ann = join("Ann", "203.0.113.8");
        StandInPlayer cat = join("Cat", "203.0.113.9");
        join("Bob", "203.0.113.7");
        join("Dan", "203.0.113.6");
        console("warn Bob loud", "mute Bob -s hush", "kick Dan bye");
        assertFalse(told(ann, "Console warned Bob"));
        assertTrue(told(ann, "[Silent] Console muted Bob") && told(ann, "Console kicked Dan"));
        assertFalse(told(cat, "muted Bob") || told(cat, "kicked Dan"));
        console("mute Bob 2h again");
        assertTrue(printed("Bob was already muted; the old mute has been replaced."));
        // A replacing mute without -s is announced to everyone, Cat included.
        assertTrue(told(cat, "Console muted Bob (2h): again"));
    }

    public static final class Recorder implements Listener {
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void pre(PunishmentPreEvent e) {
            // "veto" cancels the punishment. Any other reason gets " (checked)" added, showing the
            // pre-event's change is what gets stored.
            if (e.getReason().equals("veto")) e.setCancelled(true);
            else e.setReason(e.getReason() + " (checked)");
        }

        @EventHandler
        public void done(PunishmentEvent e) {
            seen.add(e.getPunishment().kind() + " " + e.getPunishment().reason() + " by " + e.getActor().getName());
        }

        @EventHandler
        public void revoked(PunishmentRevokeEvent e) {
            seen.add("revoke " + e.getType().key() + " " + e.getTargetName());
        }
    }

    @Test
    void apiIssuesLiftsAndAnswersWhileEnabled() throws Exception {
        start();
        Recorder recorder = new Recorder();
        server.getPluginManager().registerEvents(recorder, server.getPluginManager().getPlugin("Punishments"));
        StandInPlayer bob = join("Bob", "203.0.113.7");
        PunishmentsAPI api = Punishments.api();
        // The padded name still finds Bob, and the preset gives the reason "Spam".
        api.punish(null, Punishment.Type.MUTE, " Bob ", "#spam", 0, false);
        api.punish(null, Punishment.Type.WARN, "Bob", "veto", 0, false);
        api.punish(null, Punishment.Type.WARN, "Bob", "late", 0, true);
        settle();
        assertTrue(api.isMuted(bob));
        var mute = api.activeMute(bob.getUniqueId());
        var warnings = api.warnings(bob.getUniqueId());
        var history = api.history(bob.getUniqueId(), 0);
        await(history::isDone);
        assertEquals("Spam (checked)", mute.join().orElseThrow().reason());
        // Only the "late" warning counts, because the vetoed one was never stored.
        assertEquals(1, warnings.join());
        assertEquals(1, history.join().size());
        api.revoke(null, Punishment.Type.MUTE, "Bob");
        // A length of 60000 makes the ban temporary, recorded as kind "tempban".
        api.punish(null, Punishment.Type.BAN, "Bob", "x", 60_000, false);
        settle();
        var ban = api.activeBan(bob.getUniqueId());
        await(ban::isDone);
        assertEquals("tempban", ban.join().orElseThrow().kind());
        // Events arrive in issue order. A null actor shows as CONSOLE, and the vetoed warning
        // fires no event.
        assertEquals(List.of("tempmute Spam (checked) by CONSOLE", "warn late (checked) by CONSOLE",
                "revoke mute Bob", "tempban x (checked) by CONSOLE"), recorder.seen);
        server.stop();
        // Once the plug-in is stopped, the API is no longer handed out.
        assertThrows(IllegalStateException.class, Punishments::api);
    }
}
