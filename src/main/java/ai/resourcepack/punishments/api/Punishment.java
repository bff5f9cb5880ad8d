package ai.resourcepack.punishments.api;

import java.util.Locale;
import java.util.UUID;

/** A punishment record. */
public record Punishment(
        long id,
        Type type,
        UUID target,
        String targetName,
        String ip,
        String reason,
        UUID actor,
        String actorName,
        long created,
        long expires,
        boolean active,
        String revokedBy,
        long revokedAt,
        boolean silent,
        boolean seen) {

    /** Sentinel for {@link #expires()} when a punishment never expires. */
    public static final long NEVER = -1L;

    public enum Type {
        WARN, MUTE, KICK, BAN;

        /** The lowercase key of the type. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * True only for the NEVER sentinel; any other expires value is a timestamp.
     */
    public boolean permanent() {
        return expires == NEVER;
    }

    /** Whether the punishment restricts the target as of {@code now}. */
    public boolean inForce(long now) {
        // Revoked records are never in force. A timed record stops at exactly expires: with
        // expires 1000 it is in force at now 999 but not at now 1000.
        return active && (expires == NEVER || expires > now);
    }

    /** The display kind: temporary bans and mutes get their own names. */
    public String kind() {
        // A timed ban gives "tempban" and a permanent ban gives "ban"; warns and kicks always give
        // their own key.
        if (type == Type.BAN && !permanent()) return "tempban";
        if (type == Type.MUTE && !permanent()) return "tempmute";
        return type.key();
    }
}
