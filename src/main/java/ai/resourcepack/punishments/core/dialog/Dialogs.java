package ai.resourcepack.punishments.core.dialog;

import ai.resourcepack.dialogs.api.DialogEngineAPI;
import ai.resourcepack.punishments.PunishmentsPlugin;
import ai.resourcepack.punishments.api.Punishment;
import ai.resourcepack.punishments.core.Durations;
import ai.resourcepack.punishments.core.Msg;
import ai.resourcepack.punishments.core.Service;
import ai.resourcepack.punishments.core.Settings;
import net.kyori.adventure.text.minimessage.MiniMessage;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Opens the drawn Dialogs screens and owns their transient state: the pending
 * punishment, the open list and the page. Each screen is one definition; this
 * class fills its named slots.
 */
public final class Dialogs {

    /** The namespace the screens are installed under. */
    public static final String NAMESPACE = "punishments";

    /** History entries shown per page. */
    static final int HISTORY_ROWS = 12;

    /** Players listed per page. */
    static final int PLAYER_ROWS = 6;

    private final PunishmentsPlugin plugin;
    private final DialogEngineAPI engine;

    /** What a picker leaves behind until the Confirm screen turns it into the order. */
    public record Pending(Punishment.Type type, String target, Long length, boolean silent,
            String reasonInput, boolean temp, String reasonLabel, String lengthLabel) {
    }

    /** Which open list a viewer is paging, so an action turns the page they are looking at. */
    private record Paging(String list, String target, int page) {
    }

    /**
     * Keyed by player UUID and concurrent because service callbacks may land on other threads;
     * forget clears all three maps on leave.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    private final Map<UUID, Paging> paging = new ConcurrentHashMap<>();
    /** The last fetched record per viewer, paged by showHistory. */
    private final Map<UUID, List<Punishment>> histories = new ConcurrentHashMap<>();

    Dialogs(PunishmentsPlugin plugin, DialogEngineAPI engine) {
        this.plugin = plugin;
        this.engine = engine;
    }

    /**
     * Drops every per-viewer entry so a player who leaves holds no pending order, page or fetched
     * record.
     */
    public void forget(Player p) {
        pending.remove(p.getUniqueId());
        paging.remove(p.getUniqueId());
        histories.remove(p.getUniqueId());
    }

    /** Open a drawn screen; the slot map decides what the player reads. */
    private boolean show(Player viewer, String id, Map<String, String> values) {
        // A false result tells the viewer dialogs are unavailable instead of failing silently;
        // callers may ignore the return.
        boolean shown = engine.open(viewer, NAMESPACE + ":" + id, values);
        if (!shown) plugin.msg().tell(viewer, "errors.no-dialogs", null);
        return shown;
    }

    public void close(Player viewer) {
        engine.close(viewer);
    }

    /**
     * Fill an indexed list: the row count and each row's slots, so one fixed
     * JSON body repeats to any length without a second definition. A blank row
     * key renders {@code {list_1}}; the others {@code {list_1_<key>}}.
     */
    private static void rows(Map<String, String> values, String list,
            List<Map<String, String>> rows) {
        // The count is written even for an empty list, so a list that shrinks to zero renders no
        // rows.
        values.put(list + "_count", String.valueOf(rows.size()));
        for (int i = 0; i < rows.size(); i++) {
            for (Map.Entry<String, String> field : rows.get(i).entrySet()) {
                // Rows are numbered from 1: row 0 with key "title" fills hist_1_title, with a
                // blank key fills hist_1.
                values.put(list + "_" + (i + 1)
                    + (field.getKey().isEmpty() ? "" : "_" + field.getKey()), field.getValue());
            }
        }
    }

    /** Fill and open the player panel. */
    public void panel(Player viewer, Service.Summary s) {
        // Opening the panel ends any list paging, so a later turn or refresh does not reopen a
        // stale list.
        paging.remove(viewer.getUniqueId());
        Msg msg = plugin.msg();
        DateTimeFormatter dates = plugin.settings().dates;
        Map<String, String> v = new LinkedHashMap<>();
        v.put("target", s.target().name());
        v.put("presence_dot", s.online() ? "online" : "offline");
        v.put("presence", s.online() ? msg.raw("panel.online")
            : s.record() == null ? msg.raw("panel.never-joined")
            : msg.fill(msg.raw("panel.last-seen"), Msg.vars().raw("ago", ago(s.record().lastSeen()))));
        v.put("warnings", String.valueOf(s.warnings()));
        v.put("total", String.valueOf(s.total()));
        v.put("mute_state", state(s.mute()));
        v.put("ban_state", state(s.ban()));
        // Undo is a button only while there is something to undo.
        rows(v, "unmute", s.mute().isPresent() ? List.of(Map.of("", "1")) : List.of());
        rows(v, "unban", s.ban().isPresent() ? List.of(Map.of("", "1")) : List.of());
        show(viewer, "panel", v);
    }

    /** A compact age for the panel ("3d", "2h"); anything under a minute reads as "1m". */
    static String ago(long then) {
        // Clamped at zero so a lastSeen in the future, from clock skew, reads as "1m" rather than
        // a negative age.
        long s = Math.max(0, (System.currentTimeMillis() - then) / 1000);
        if (s < 60) return "1m";
        if (s < 3600) return s / 60 + "m";
        if (s < 86400) return s / 3600 + "h";
        // Days run up to 365; 31536000 seconds is a 365-day year, so 400 days reads "1y".
        if (s < 31536000) return s / 86400 + "d";
        return s / 31536000 + "y";
    }

    private String state(Optional<Punishment> p) {
        Msg msg = plugin.msg();
        if (p.isEmpty()) return msg.raw("panel.no");
        Punishment x = p.get();
        return x.permanent() ? msg.raw("panel.permanently")
            : msg.fill(msg.raw("panel.left"), Msg.vars().raw("left",
            Durations.format(Math.max(0, x.expires() - System.currentTimeMillis()),
                msg.raw("permanent"))));
    }

    /** Re-fetch and re-open the panel. */
    public void refreshPanel(Player viewer, String target) {
        plugin.service().summary(viewer, target, summary -> {
            if (viewer.isOnline()) panel(viewer, summary);
        });
    }

    /**
     * The reason key the {@code punish_reason} setting names, as given or with
     * underscores read as dashes. An unknown value falls back to the first
     * configured reason, so a reason removed from the config still issues
     * rather than failing.
     */
    public String reasonKey(Player p) {
        // Each step falls back: "hacking" when unset, then the dashed form, then the first
        // configured key; only an empty reason map returns the raw value.
        String raw = engine.setting(p, "punish_reason").orElse("hacking");
        Map<String, Settings.Reason> reasons = plugin.settings().reasons;
        if (reasons.containsKey(raw)) return raw;
        String dashed = raw.replace('_', '-');
        if (reasons.containsKey(dashed)) return dashed;
        // The first key depends on the map's iteration order, so "first configured" holds only if
        // that map keeps insertion order.
        return reasons.isEmpty() ? raw : reasons.keySet().iterator().next();
    }

    /** The chosen length; {@code null} for default/auto (the config decides) or a zero length. */
    public Long length(Player p) {
        String raw = engine.setting(p, "punish_length").orElse("default");
        if (raw.equals("default") || raw.equals("auto")) return null;
        // A zero parse yields null, the same as default, so the config length applies.
        long ms = Durations.parse(raw);
        return ms == 0 ? null : ms;
    }

    public boolean silent(Player p) {
        return engine.setting(p, "punish_silent").map(v -> v.equals("on")).orElse(false);
    }

    /** Store the pending order and show the Confirm screen built from it. */
    public void confirm(Player viewer, Pending p) {
        pending.put(viewer.getUniqueId(), p);
        Msg msg = plugin.msg();
        Map<String, String> v = new LinkedHashMap<>();
        v.put("target", p.target());
        // PERMANENT marks a permanent length; null means the config decides, and gets the
        // temporary wording.
        boolean permanent = p.length() != null && p.length() == Durations.PERMANENT;
        v.put("confirm_title", msg.fill(
            msg.raw(permanent ? "confirm.title-ban" : "confirm.title-tempban"),
            Msg.vars().raw("target", p.target())));
        v.put("confirm_line", msg.fill(
            msg.raw(permanent ? "confirm.line-ban" : "confirm.line-tempban"),
            Msg.vars().raw("length", p.lengthLabel())));
        v.put("confirm_reason", p.reasonLabel());
        v.put("confirm_length", p.lengthLabel());
        v.put("confirm_audience", msg.raw(p.silent() ? "confirm.audience-staff" : "confirm.audience-everyone"));
        show(viewer, "confirm", v);
    }

    /** The pending order, consumed once - a double click must not issue twice. */
    public Pending takePending(Player viewer) {
        // remove is atomic on the concurrent map, so of two quick clicks only one gets the order
        // and the other gets null.
        return pending.remove(viewer.getUniqueId());
    }

    /** Stash the fetched record and open it, keeping the page if the same target's history was open. */
    public void history(Player viewer, Service.Summary s, List<Punishment> rows) {
        histories.put(viewer.getUniqueId(), rows);
        Paging old = paging.get(viewer.getUniqueId());
        // The page survives only for the same target, compared ignoring case as player names are.
        int page = old != null && old.list().equals("hist")
            && old.target().equalsIgnoreCase(s.target().name()) ? old.page() : 1;
        paging.put(viewer.getUniqueId(), new Paging("hist", s.target().name(), page));
        showHistory(viewer, s.target().name(), s.total(), s.warnings());
    }

    /** Open one page of a player's record, clamping the page to the record's bounds. */
    private void showHistory(Player viewer, String target, int total, int warnings) {
        Msg msg = plugin.msg();
        List<Punishment> rows = histories.getOrDefault(viewer.getUniqueId(), List.of());
        // Ceiling division with at least one page: 25 rows at 12 per page gives 3 pages, 0 rows
        // gives 1.
        int pages = Math.max(1, (rows.size() + HISTORY_ROWS - 1) / HISTORY_ROWS);
        Paging pg = paging.get(viewer.getUniqueId());
        // Clamps a page left over from a longer record; turn only guards the lower bound, so this
        // keeps subList in range.
        int page = Math.max(1, Math.min(pages, pg == null ? 1 : pg.page()));
        paging.put(viewer.getUniqueId(), new Paging("hist", target, page));
        long now = System.currentTimeMillis();
        List<Map<String, String>> list = new ArrayList<>();
        // On page 3 of 25 rows this takes indices 24 to 25, one entry.
        for (Punishment p : rows.subList((page - 1) * HISTORY_ROWS,
                Math.min(rows.size(), page * HISTORY_ROWS))) {
            Msg.Vars vars = plugin.service().vars(p);
            Map<String, String> row = new LinkedHashMap<>();
            // Tags are stripped so a reason's formatting cannot break the row text.
            row.put("", MiniMessage.miniMessage().stripTags(p.reason()));    // {hist_N}
            row.put("id", String.valueOf(p.id()));
            // Each status key has a "-plain" variant; an empty result leaves the separator off the
            // title.
            String status = msg.fill(msg.raw(Service.statusKey(p, now) + "-plain"),
                Msg.vars().raw("by", p.revokedBy()));
            row.put("title", "#" + p.id() + " " + msg.type(p) + (status.isEmpty() ? "" : " \u00b7 " + status));
            // Only mutes and bans carry a length.
            boolean timed = p.type() == Punishment.Type.MUTE || p.type() == Punishment.Type.BAN;
            row.put("meta", msg.raw("history.by") + " " + p.actorName() + " \u00b7 "
                + plugin.settings().dates.format(Instant.ofEpochMilli(p.created()))
                + (timed ? " \u00b7 " + vars.map.get("length") : ""));
            list.add(row);
        }
        Map<String, String> v = new LinkedHashMap<>();
        rows(v, "hist", list);
        v.put("target", target);
        v.put("history_summary", rows.isEmpty() ? msg.raw("history.clean")
            : msg.fill(msg.raw("history.summary"),
            Msg.vars().raw("count", String.valueOf(total)).raw("warnings", String.valueOf(warnings))));
        v.put("history_page", msg.fill(msg.raw("history.page"),
            Msg.vars().raw("page", String.valueOf(page)).raw("pages", String.valueOf(pages))));
        show(viewer, "history", v);
    }

    /** Open the players list, keeping the page if it was already open; the viewer is left out by {@link #showPlayers}. */
    public void players(Player viewer) {
        Paging old = paging.get(viewer.getUniqueId());
        int page = old != null && old.list().equals("plist") ? old.page() : 1;
        paging.put(viewer.getUniqueId(), new Paging("plist", "", page));
        showPlayers(viewer);
    }

    /**
     * Render one page of online players as buttons. The viewer and anyone they
     * cannot see are left out; names sort case-insensitively so the layout is
     * stable, then split into {@code PLAYER_ROWS}-wide pages, with Prev / Next
     * buttons only when there's a page to turn to.
     */
    private void showPlayers(Player viewer) {
        List<Player> online = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.equals(viewer) && viewer.canSee(p)) online.add(p);
        }
        online.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));

        // Same ceiling and clamp as the history: 13 players at 6 per page give 3 pages.
        int pages = Math.max(1, (online.size() + PLAYER_ROWS - 1) / PLAYER_ROWS);
        Paging pg = paging.get(viewer.getUniqueId());
        int page = Math.max(1, Math.min(pages, pg == null ? 1 : pg.page()));
        paging.put(viewer.getUniqueId(), new Paging("plist", "", page));

        List<String> names = new ArrayList<>();
        for (Player p : online.subList((page - 1) * PLAYER_ROWS,
                Math.min(online.size(), page * PLAYER_ROWS))) {
            names.add(p.getName());
        }
        Msg msg = plugin.msg();
        Map<String, String> v = new LinkedHashMap<>();
        rows(v, "plist", names.stream().map(n -> Map.of("", n)).toList());
        // Empty only when nobody else is visible, not when the current page is empty, which the
        // clamp prevents.
        v.put("plist_note", online.isEmpty() ? msg.raw("players.nobody") : "");
        // A single page shows no page label; the history message key is reused for the wording.
        v.put("plist_page", pages <= 1 ? "" : msg.fill(msg.raw("history.page"),
            Msg.vars().raw("page", String.valueOf(page)).raw("pages", String.valueOf(pages))));
        // Prev and Next repeat once or not at all, so there is no button past either end.
        rows(v, "pprev", page > 1 ? List.of(Map.of("", "1")) : List.of());
        rows(v, "pnext", page < pages ? List.of(Map.of("", "1")) : List.of());
        show(viewer, "players", v);
    }

    /**
     * Record a page turn and re-open whatever list the viewer was paging. The
     * page never drops below 1; the render clamps it to the last page.
     */
    public void turn(Player viewer, int by) {
        Paging pg = paging.get(viewer.getUniqueId());
        // No open list means no page to turn; the action is ignored.
        if (pg == null) return;
        // Only the lower bound is enforced here; turning past the end is pulled back by the
        // render's clamp.
        paging.put(viewer.getUniqueId(), new Paging(pg.list(), pg.target(), Math.max(1, pg.page() + by)));
        if (pg.list().equals("plist")) {
            showPlayers(viewer);
        } else {
            // The history page turn refetches the summary but reuses the stored record rather than
            // fetching the rows again.
            plugin.service().summary(viewer, pg.target(),
                s -> showHistory(viewer, s.target().name(), s.total(), s.warnings()));
        }
    }

    /** Re-fetch the record and re-open the history, if that is the list the viewer has open. */
    public void refreshHistory(Player viewer) {
        Paging pg = paging.get(viewer.getUniqueId());
        // Only refreshes when the history is the open list, so an action from the player list does
        // not reopen history.
        if (pg != null && pg.list().equals("hist")) {
            plugin.service().summary(viewer, pg.target(),
                s -> plugin.service().history(viewer, s.target().name(), rows -> {
                    // The viewer may have left during the two async fetches; rendering then would
                    // reopen nothing useful.
                    if (viewer.isOnline()) history(viewer, s, rows);
                }));
        }
    }

    /** Tell the target why they were warned. */
    public void warned(Player target, Punishment p, int count) {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("id", String.valueOf(p.id()));
        v.put("reason", p.reason());
        v.put("actor", p.actorName());
        v.put("date", plugin.settings().dates.format(Instant.ofEpochMilli(p.created())));
        // A negative count marks an unknown total and shows "?".
        v.put("count", count < 0 ? "?" : String.valueOf(count));
        // Opens directly rather than through show, so a failure sends the warned player no error
        // message.
        engine.open(target, NAMESPACE + ":warned", v);
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
