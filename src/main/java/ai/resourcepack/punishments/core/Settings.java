/*
 * Reads the plugin configuration once in the constructor into typed fields: reason presets,
 * selectable lengths, per-permission staff limits, warning escalation commands, blocked mute
 * commands and assorted flags. Duration strings go through length(), which turns a missing or
 * blank value into 0. Entries with a missing section, id, count or command are skipped rather than
 * failing the whole load. command() and broadcast() read the stored configuration on each call.
 * limitFor() merges every limit a player holds into one.
 */
package ai.resourcepack.punishments.core;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** Parsed view of the plugin configuration. */
public final class Settings {

    /**
     * Kept so command() and broadcast() can read their sections when called, not only at
     * construction.
     */
    public final FileConfiguration cfg;

    /**
     * mute and tempban hold whatever length() returns for the preset's keys, which is 0 when a key
     * is absent or blank.
     */
    public record Reason(String id, String label, long mute, long tempban) {}
    public record Length(String id, String label) {}
    public record Limit(String permission, long mute, long tempban, boolean permanentBan) {}
    public record CommandSpec(boolean enabled, String name, List<String> aliases) {}

    public final Map<String, Reason> reasons = new LinkedHashMap<>();
    public final List<Length> lengths = new ArrayList<>();
    public final List<Limit> limits = new ArrayList<>();
    /**
     * Sorted by warning count; if two escalation entries share a count, the later one in the list
     * replaces the earlier.
     */
    public final TreeMap<Integer, String> escalation = new TreeMap<>();
    public final Set<String> blockedCommands;
    public final String reasonFormat;
    public final String defaultReason;
    public final boolean requireReason;
    public final long defaultMute, defaultTempban, warningLifetime;
    public final boolean popup, blockSigns, blockBooks, allowSelf;
    public final String exemptPermission;
    public final DateTimeFormatter dates;

    public Settings(FileConfiguration cfg) {
        this.cfg = cfg;

        var r = cfg.getConfigurationSection("reasons");
        // Both the map key and the stored id are lower-cased, so lookups must use lower case,
        // while the label defaults to the id as written.
        if (r != null) for (String id : r.getKeys(false)) {
            var s = r.getConfigurationSection(id);
            if (s == null) continue;
            reasons.put(id.toLowerCase(Locale.ROOT), new Reason(id.toLowerCase(Locale.ROOT), s.getString("label", id),
                    length(s.getString("mute")), length(s.getString("tempban"))));
        }
        for (Map<?, ?> m : cfg.getMapList("lengths")) {
            Object id = m.get("id");
            if (id == null) continue;
            Object label = m.get("label");
            // Entries without an id are skipped, and the label falls back to the id's text.
            lengths.add(new Length(String.valueOf(id), label == null ? String.valueOf(id) : String.valueOf(label)));
        }
        var l = cfg.getConfigurationSection("limits");
        if (l != null) for (String key : l.getKeys(false)) {
            var s = l.getConfigurationSection(key);
            if (s == null) continue;
            // The permission defaults to "punishments.limit.<key>", missing mute or tempban
            // lengths default to "perm", and permanent-ban defaults to true, so a bare section
            // grants the widest limit.
            limits.add(new Limit(s.getString("permission", "punishments.limit." + key),
                    length(s.getString("mute", "perm")), length(s.getString("tempban", "perm")),
                    s.getBoolean("permanent-ban", true)));
        }
        for (Map<?, ?> m : cfg.getMapList("warnings.escalation")) {
            Object count = m.get("count"), command = m.get("command");
            if (count != null && command != null)
                try { escalation.put(Integer.parseInt(String.valueOf(count)), String.valueOf(command)); } catch (NumberFormatException ignored) {}
        }

        // Strips one leading slash and lower-cases, so "/MSG" and "msg" both become "msg".
        blockedCommands = cfg.getStringList("mute.blocked-commands").stream()
                .map(name -> name.toLowerCase(Locale.ROOT).replaceFirst("^/", "")).collect(Collectors.toSet());
        reasonFormat = cfg.getString("reason-format", "{preset} ({details})");
        defaultReason = cfg.getString("default-reason", "No reason given");
        requireReason = cfg.getBoolean("require-reason", false);
        // If length() yields 0, for example from a blank value, the hard-coded fallback is used
        // instead.
        defaultMute = orElse(length(cfg.getString("default-length.mute", "1h")), 3600000L);
        defaultTempban = orElse(length(cfg.getString("default-length.tempban", "1d")), 86400000L);
        // No orElse here, so a 0 from the "0" default or a blank value is kept as is.
        warningLifetime = length(cfg.getString("warnings.expire-after", "0"));
        popup = cfg.getBoolean("warnings.popup", true);
        blockSigns = cfg.getBoolean("mute.block-signs", true);
        blockBooks = cfg.getBoolean("mute.block-books", false);
        exemptPermission = cfg.getString("protection.exempt-permission", "punishments.exempt");
        allowSelf = cfg.getBoolean("protection.allow-self", false);

        DateTimeFormatter f;
        // An invalid pattern falls back to the default pattern, and ENGLISH fixes the month names
        // whatever the server locale is.
        try { f = DateTimeFormatter.ofPattern(cfg.getString("date-format", "d MMM yyyy, HH:mm"), Locale.ENGLISH); }
        catch (IllegalArgumentException e) { f = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH); }
        // A zone lets the formatter print Instant values, which carry no zone of their own.
        dates = f.withZone(ZoneId.systemDefault());
    }

    /**
     * Treats 0 as "not set": orElse(0, 3600000) gives 3600000, and orElse(5, 3600000) gives 5.
     */
    private static long orElse(long v, long fallback) { return v == 0 ? fallback : v; }

    public static long length(String raw) {
        // Null or blank input returns 0 without calling Durations; other input is trimmed first.
        return raw == null || raw.isBlank() ? 0 : Durations.parse(raw.trim());
    }

    public CommandSpec command(String key) {
        var s = cfg.getConfigurationSection("commands." + key);
        // With no section the command stays enabled under its key name and gets no aliases.
        if (s == null) return new CommandSpec(true, key, List.of());
        // The name and aliases are normalized the same way as blocked commands: lower-cased, with
        // one leading slash removed.
        return new CommandSpec(s.getBoolean("enabled", true),
                s.getString("name", key).toLowerCase(Locale.ROOT).replaceFirst("^/", ""),
                s.getStringList("aliases").stream().map(alias -> alias.toLowerCase(Locale.ROOT).replaceFirst("^/", "")).toList());
    }

    public String broadcast(String kind) {
        // The value is lower-cased, and "everyone" is used when the kind has no entry.
        return cfg.getString("broadcast." + kind, "everyone").toLowerCase(Locale.ROOT);
    }

    /** Most permissive combined limit a player holds, or null for non-players and players holding none. */
    public Limit limitFor(CommandSender sender) {
        if (!(sender instanceof Player p)) return null;
        Limit best = null;
        for (Limit l : limits) {
            if (!p.hasPermission(l.permission())) continue;
            // The first held limit is taken as is; each later one widens it. For example, mute 1h
            // then 6h gives 6h, and either value being PERMANENT gives PERMANENT.
            if (best == null) { best = l; continue; }
            // The merged record keeps the first matched permission, and permanentBan is true if
            // any held limit allows it.
            best = new Limit(best.permission(), max(best.mute(), l.mute()),
                    max(best.tempban(), l.tempban()), best.permanentBan() || l.permanentBan());
        }
        return best;
    }

    /**
     * PERMANENT means unlimited and wins over any finite length, so combining never narrows a
     * player's limit.
     */
    private static long max(long a, long b) { return a == Durations.PERMANENT || b == Durations.PERMANENT ? Durations.PERMANENT : Math.max(a, b); }
}
