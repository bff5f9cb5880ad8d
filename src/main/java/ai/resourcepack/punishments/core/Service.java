package ai.resourcepack.punishments.core;

import ai.resourcepack.punishments.PunishmentsPlugin;
import ai.resourcepack.punishments.api.Punishment;
import ai.resourcepack.punishments.api.event.PunishmentEvent;
import ai.resourcepack.punishments.api.event.PunishmentPreEvent;
import ai.resourcepack.punishments.api.event.PunishmentRevokeEvent;
import ai.resourcepack.punishments.core.platform.Platform;
import net.kyori.adventure.text.Component;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The brains of the plugin: validation, storage, enforcement and announcements.
 *
 * <p>Storage work runs on a single background thread so the server never
 * blocks on the database. Whatever is done to the server itself (kicking a
 * player, messaging someone) happens afterwards on the server thread.</p>
 */
public final class Service {

    /** One unit of database work; runs off the server thread and may fail. */
    @FunctionalInterface
    public interface Sql<T> {
        T run() throws SQLException;
    }

    private final PunishmentsPlugin plugin;
    /** The database. Call it directly from the storage thread only. */
    public final Storage storage;

    /** Who a command points at, resolved to something durable. */
    public record Target(UUID uuid, String name, String ip) {}

    private record Outcome(Target target, Punishment punishment, int warnings, boolean replaced, String refused) {}

    /** A command to punish someone, exactly as the player or console typed it. */
    public record Request(
            CommandSender actor,
            Punishment.Type type,
            String targetName,
            Long length,
            boolean silent,
            boolean ipBan,
            String reasonInput,
            boolean temp) {}

    /** Everything known about a player's standing. */
    public record Summary(
            Target target,
            Storage.PlayerRecord record,
            Optional<Punishment> mute,
            Optional<Punishment> ban,
            int warnings,
            int total,
            boolean online) {}

    /** Single thread for all database work — never the server thread, never two at once. */
    private final ExecutorService db = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "Punishments-DB");
                // A daemon thread does not keep the JVM alive if shutdown never stops the
                // executor.
                t.setDaemon(true);
                return t;
            });

    // Hot caches. Mutated from event handlers on the main thread; ConcurrentHashMap
    // because the async join listener touches them from another thread too.
    public final Map<UUID, Punishment> mutes = new ConcurrentHashMap<>();
    /**
     * Holds, per account, the IP ban that caught it at login while belonging to another account;
     * it is cleared and refilled on every login check.
     */
    public final Map<UUID, Punishment> addressBanned = new ConcurrentHashMap<>();

    public Service(PunishmentsPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public Settings settings() {
        return plugin.settings();
    }

    public Msg msg() {
        return plugin.msg();
    }

    public void shutdown() {
        db.shutdown();
        try {
            // Gives queued database work up to five seconds to finish before the storage is
            // closed; any work still running after that meets a closed storage.
            db.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs even if the wait timed out or was interrupted, so the storage is always closed on
        // shutdown.
        storage.close();
    }

    // ------------------------------------------------------------------
    // Asynchronous storage
    // ------------------------------------------------------------------

    /**
     * Runs database work on the storage thread, then hands the result to
     * {@code then} on the server thread. Failures are logged and, when
     * {@code errorsTo} is given, reported to them.
     */
    <T> void async(Sql<T> work, Consumer<T> then, CommandSender errorsTo) {
        // Throws RejectedExecutionException once the storage thread has been shut down; unlike
        // ask, this method does not catch it, so callers after shutdown see the exception.
        db.execute(() -> {
            T result;
            try {
                result = work.run();
            } catch (SQLException | RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Database error", e);
                if (errorsTo != null) {
                    // The error message is sent from the server thread, because the sender must
                    // not be messaged from the storage thread.
                    Bukkit.getScheduler().runTask(plugin, () -> msg().tell(errorsTo, "errors.storage", null));
                }
                return;
            }
            // The enabled check is made on the storage thread; if the plugin is disabled, the
            // result is discarded quietly and no error is reported to anyone.
            if (then != null && plugin.isEnabled()) {
                // Drop the reply if we've shut down rather than error.
                Bukkit.getScheduler().runTask(plugin, () -> then.accept(result));
            }
        });
    }

    /**
     * Runs database work on the storage thread and returns its result as a
     * future, completed on the server thread.
     */
    public <T> CompletableFuture<T> ask(Sql<T> work) {
        CompletableFuture<T> answer = new CompletableFuture<>();
        try {
            db.execute(() -> {
                try {
                    T result = work.run();
                    // Completion is moved to the server thread so that anything chained onto the
                    // future runs where it may touch players and the world.
                    onMain(() -> answer.complete(result));
                } catch (SQLException | RuntimeException e) {
                    plugin.getLogger().log(Level.SEVERE, "Database error", e);
                    onMain(() -> answer.completeExceptionally(e));
                }
            });
        } catch (RejectedExecutionException stopped) {
            answer.completeExceptionally(stopped);
        }
        return answer;
    }

    /** Runs the task on the server thread; once the plugin is disabled, a scheduled task would never run, so it runs right away. */
    private void onMain(Runnable task) {
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, task);
        } else {
            // Once the plugin is disabled this runs on the storage thread, so callbacks chained
            // onto the future must not assume the server thread during shutdown.
            task.run();
        }
    }

    /**
     * Runs database work and waits for it, with a hard timeout. Used by the
     * login check, where the connecting thread waits for the answer.
     *
     * @throws Exception if the query fails or takes longer than ten seconds
     */
    <T> T blocking(Sql<T> work) throws Exception {
        // Goes through the same single storage thread as every other query, so a login check
        // queues behind any slow work already waiting there.
        Future<T> f = db.submit(work::run);
        // Waits at most ten seconds for the storage thread; a timeout, a failed query or an
        // interruption all surface as an exception, which the login check turns into letting the
        // player in. On timeout the task is not cancelled and may still run later on the storage
        // thread.
        return f.get(10, TimeUnit.SECONDS);
    }

    // ------------------------------------------------------------------
    // Targets
    // ------------------------------------------------------------------

    /**
     * Works out who a command points at, given as little as a name you typed.
     * Runs on the storage thread and may touch the disk.
     *
     * @param online the player's current state if they're here, {@code null} otherwise
     */
    public Target resolve(String name, Player online) throws SQLException {
        // An online player gives the live address; an offline lookup uses the address last stored
        // for them, and a server-cached player has none, so IP bans cannot reach them.
        if (online != null) {
            return new Target(online.getUniqueId(), online.getName(), ip(online));
        }
        Optional<Storage.PlayerRecord> rec = storage.player(name);
        if (rec.isPresent()) {
            return new Target(rec.get().uuid(), rec.get().name(), rec.get().ip());
        }
        // Never seen by us, but perhaps met by the server long ago.
        OfflinePlayer cached = Platform.cachedOffline(name);
        // A cached profile without a name counts as unknown, so a name the server never saw
        // resolves to null.
        if (cached != null && cached.getName() != null) {
            return new Target(cached.getUniqueId(), cached.getName(), null);
        }
        return null;
    }

    public static String ip(Player p) {
        InetSocketAddress a = p.getAddress();
        return a == null || a.getAddress() == null ? null : a.getAddress().getHostAddress();
    }

    /** True if {@code ip} is a routable address worth banning. */
    public static boolean publicAddress(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        InetAddress a;
        try {
            a = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            return false;
        }
        // Anything that fails to parse, and every private, loopback, wildcard and link-local
        // address, is treated as not worth banning.
        return !(a.isLoopbackAddress()
                || a.isAnyLocalAddress()
                || a.isLinkLocalAddress()
                || a.isSiteLocalAddress()
                // fc00::/7 — IPv6 unique local addresses.
                || (a instanceof Inet6Address && (a.getAddress()[0] & 0xFE) == 0xFC));
    }

    // ------------------------------------------------------------------
    // Applying punishments
    // ------------------------------------------------------------------

    /** Name of whoever issued a command, in the form stored on the record. */
    public static String actorName(CommandSender s, Msg msg) {
        return s instanceof Player p ? p.getName() : msg.raw("console-name");
    }

    /**
     * Validates the input, runs the storage work (target resolution, supersession)
     * off the server thread, then enforces the punishment and reports back on
     * the server thread. {@code length} null means the preset's or configured
     * default for mutes, and for bans the same for temporary ones and
     * permanent otherwise.
     */
    public void punish(Request req) {
        Settings st = settings();
        Msg msg = msg();
        CommandSender actor = req.actor();

        // --- Validation done before any I/O ---------------------------

        String reason;
        {
            // Reason can start with "#preset" then optional extra detail.
            Settings.Reason preset = null;
            // A null reason is treated the same as an empty one.
            String details = req.reasonInput() == null ? "" : req.reasonInput().trim();
            if (details.startsWith("#")) {
                // Only the first word after '#' names the preset; for example "#spam flooding
                // chat" gives the preset "spam" and the details "flooding chat".
                String[] parts = details.substring(1).split("\\s+", 2);
                preset = st.reasons.get(parts[0].toLowerCase(Locale.ROOT));
                // An unknown preset name leaves details untouched, so "#typo" is kept as a plain
                // reason including the '#'.
                if (preset != null) {
                    details = parts.length > 1 ? parts[1].trim() : "";
                }
            }
            if (preset != null) {
                // The preset label is used alone when no extra detail follows; otherwise both go
                // into the configured format.
                reason = details.isEmpty() ? preset.label() : st.reasonFormat
                        .replace("{preset}", preset.label())
                        .replace("{details}", details);
            } else if (!details.isEmpty()) {
                reason = details;
            } else if (st.requireReason && actor instanceof Player) {
                msg.tell(actor, "errors.reason-required", null);
                return;
            } else {
                reason = st.defaultReason;
            }

            // Resolve the duration (null = the preset or configured default).
            long length = Durations.PERMANENT;
            boolean capped = false;
            if (req.type() == Punishment.Type.MUTE) {
                length = req.length() != null
                        ? req.length()
                        : (preset != null && preset.mute() != 0) ? preset.mute() : st.defaultMute;
            } else if (req.type() == Punishment.Type.BAN) {
                if (req.length() != null) {
                    length = req.length();
                } else if (req.temp()) {
                    length = preset != null && preset.tempban() != 0 ? preset.tempban() : st.defaultTempban;
                } else {
                    length = Durations.PERMANENT;
                }
            }

            // Group limits.
            Settings.Limit limit = st.limitFor(actor);
            if (limit != null) {
                if (req.type() == Punishment.Type.MUTE && limit.mute() > 0) {
                    // A permanent mute is capped too, becoming a timed mute at the group limit; a
                    // limit of 0 or less means no mute cap.
                    if (length == Durations.PERMANENT || length > limit.mute()) {
                        length = limit.mute();
                        capped = true;
                    }
                } else if (req.type() == Punishment.Type.BAN) {
                    // Permanent bans are refused outright rather than capped, unless the group may
                    // issue them.
                    if (length == Durations.PERMANENT && !limit.permanentBan()) {
                        msg.tell(actor, "errors.no-permanent", null);
                        return;
                    }
                    // Only timed bans are capped; a tempban limit of 0 or less means no cap.
                    if (length != Durations.PERMANENT && limit.tempban() > 0 && length > limit.tempban()) {
                        length = limit.tempban();
                        capped = true;
                    }
                }
            }

            // The actor is told about the cap before the checks below, so a capped command that is
            // then refused still reports the cap.
            if (capped) {
                msg.tell(
                        actor,
                        "errors.capped",
                        Msg.vars()
                                .text(
                                        "length",
                                        Durations.format(
                                                length, msg.raw("permanent"))));
            }

            final long finalLength = length;

            // An exact match only, so a partly typed name of an online player goes through the
            // stored-record lookup instead.
            Player online = Bukkit.getPlayerExact(req.targetName());

            // A kick can only reach someone who is online.
            if (req.type() == Punishment.Type.KICK && online == null) {
                msg.tell(actor, "errors.not-online", Msg.vars().text("target", req.targetName()));
                return;
            }

            // Cheap checks we can do without the database.
            if (online != null && actor instanceof Player a) {
                if (online.equals(a) && !st.allowSelf) {
                    msg.tell(actor, "errors.self", null);
                    return;
                }
                if (!online.equals(a) && online.hasPermission(st.exemptPermission)) {
                    msg.tell(
                            actor,
                            "errors.exempt",
                            Msg.vars().text("target", online.getName()));
                    return;
                }
            }

            // --- Let other plugins intervene ---------------------------

            PunishmentPreEvent pre = new PunishmentPreEvent(
                    actor, req.type(), req.targetName(), reason, finalLength, req.silent());
            Bukkit.getPluginManager().callEvent(pre);
            if (pre.isCancelled()) {
                return;
            }

            // Listeners may rewrite the reason but not the length; the length from before the
            // event is always used.
            final String finalReason = pre.getReason();
            final UUID actorId = actor instanceof Player p ? p.getUniqueId() : null;
            final String actorName = actorName(actor, msg);
            final long now = System.currentTimeMillis();
            final boolean popup = st.popup && plugin.dialogs() != null;

            // --- Run it -------------------------------------------------

            async(
                    () -> {
                        Target t = resolve(req.targetName(), online);
                        if (t == null) {
                            return null; // unknown player
                        }
                        // Repeats the self check by UUID, since an offline target may resolve to
                        // the actor through a stored name.
                        if (actor instanceof Player a && t.uuid().equals(a.getUniqueId()) && !st.allowSelf) {
                            return new Outcome(t, null, -1, false, "errors.self");
                        }
                        if (online == null && actor instanceof Player a) {
                            // Uses the exempt flag remembered at the target's last join, because
                            // permissions cannot be checked for an offline player.
                            if (!t.uuid().equals(a.getUniqueId()) && storage.exempt(t.uuid())) {
                                return new Outcome(t, null, -1, false, "errors.exempt");
                            }
                        }
                        // A blanket IP ban against a LAN address would cut off
                        // every device at a home, office or college: refuse.
                        if (req.ipBan() && t.ip() != null && !publicAddress(t.ip())) {
                            return new Outcome(t, null, -1, false, "errors.local-ip");
                        }

                        // Mutes and bans never stack.
                        boolean replaced = false;
                        if (req.type() == Punishment.Type.MUTE || req.type() == Punishment.Type.BAN) {
                            // Every active mute or ban of the same type is revoked first, so at
                            // most one stays in force; the count tells the actor they replaced
                            // one.
                            replaced = storage.revokeAll(req.type(), t.uuid(), actorName, now) > 0;
                        }

                        // Only mutes and bans expire; for example a one-hour mute issued at now
                        // becomes now + 3600000 milliseconds.
                        long expires = req.type() != Punishment.Type.MUTE && req.type() != Punishment.Type.BAN
                                ? Punishment.NEVER
                                : finalLength == Durations.PERMANENT ? Punishment.NEVER : now + finalLength;
                        // A kick is over as soon as it happens, so it is stored inactive.
                        boolean active = req.type() != Punishment.Type.KICK;
                        // A warning counts as delivered only if the player is online and no dialog will be shown.
                        boolean seen = req.type() != Punishment.Type.WARN || (online != null && !popup);

                        String ip = req.ipBan() ? t.ip() : null;
                        Punishment p = new Punishment(
                                0,
                                req.type(),
                                t.uuid(),
                                t.name(),
                                ip,
                                finalReason,
                                actorId,
                                actorName,
                                now,
                                expires,
                                active,
                                null,
                                0,
                                req.silent(),
                                seen);
                        long id = storage.insert(p);
                        // The record is rebuilt so the in-memory copy carries the id that storage
                        // gave it.
                        p = new Punishment(
                                id,
                                p.type(),
                                p.target(),
                                p.targetName(),
                                p.ip(),
                                p.reason(),
                                p.actor(),
                                p.actorName(),
                                p.created(),
                                p.expires(),
                                p.active(),
                                null,
                                0,
                                p.silent(),
                                p.seen());

                        // Only warnings newer than the lifetime count; a lifetime of 0 or less
                        // counts all of them.
                        int warnings = req.type() == Punishment.Type.WARN
                                ? storage.warnings(t.uuid(), st.warningLifetime > 0 ? now - st.warningLifetime : 0)
                                : 0;
                        return new Outcome(t, p, warnings, replaced, null);
                    },
                    out -> {
                        if (out == null) {
                            msg.tell(actor, "errors.unknown-player", Msg.vars().text("target", req.targetName()));
                            return;
                        }
                        if (out.punishment() == null) {
                            msg.tell(
                                    actor,
                                    out.refused(),
                                    Msg.vars()
                                            .text("target", out.target().name())
                                            .text("ip", out.target().ip()));
                            return;
                        }
                        applied(actor, out, finalLength);
                    },
                    actor);
        }
    }

    /**
     * Whether {@code actor} may have console run {@code command} on their
     * behalf: a player needs permission for the command itself, and for an
     * {@code -ip} flag also the IP ban permission.
     *
     * <p>Console may run anything.</p>
     */
    private static boolean mayEscalate(CommandSender actor, String command) {
        if (!(actor instanceof Player)) {
            return true;
        }
        String[] words = command.trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) {
            return false;
        }
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        Command c = Platform.commandMap().getCommand(label.toLowerCase(Locale.ROOT));
        // Unknown commands, and commands the actor may not use themselves, are refused.
        if (c == null || !c.testPermissionSilent(actor)) {
            return false;
        }
        for (String w : words) {
            // A player needs the IP ban permission if "-ip" appears anywhere in the command, not
            // only as a flag after the name.
            if (w.equalsIgnoreCase("-ip") && !actor.hasPermission("punishments.ban.ip")) {
                return false;
            }
        }
        return true;
    }

    /**
     * A target name escalation is allowed to put in a console command:
     * letters, digits and underscores, after at most one '.' or '*', so the
     * name can't add extra words or flags to the command.
     */
    private static final Pattern SAFE_NAME =
            Pattern.compile("[.*]?[A-Za-z0-9_]{1,32}");

    /** Server-thread half of punishing someone: enforce, then tell the world. */
    private void applied(CommandSender actor, Outcome out, long length) {
        Msg msg = msg();
        Punishment p = out.punishment();
        Player target = Bukkit.getPlayer(p.target());

        Msg.Vars v = vars(p).text("count", out.warnings());

        if (out.replaced()) {
            msg.tell(actor, p.type() == Punishment.Type.MUTE ? "errors.already-muted" : "errors.already-banned", v);
        }

        switch (p.type()) {
            case WARN -> {
                if (target != null) {
                    Platform.send(target, msg().component("target.warn", v));
                    if (settings().popup && plugin.dialogs() != null) {
                        plugin.dialogs().warned(target, p, out.warnings());
                    }
                }
                // Escalation fires only when the count exactly equals a configured threshold, so
                // passing over a number (say, through expiry) skips it.
                Integer threshold = settings().escalation.containsKey(out.warnings())
                        ? out.warnings()
                        : null;

                // The target name is put into a console command, so a name that could add words or
                // flags skips escalation entirely.
                if (threshold != null && !SAFE_NAME.matcher(p.targetName()).matches()) {
                    plugin.getLogger()
                            .warning("Skipped the warning escalation for " + p.target()
                                    + ": their name is not safe to put in a command.");
                    threshold = null;
                }
                if (threshold != null) {
                    String command = settings().escalation
                            .get(threshold)
                            .replace("{target}", p.targetName())
                            .replace("{count}", String.valueOf(out.warnings()));
                    // A player may only escalate to commands they could run themselves; console
                    // may escalate to anything.
                    if (!mayEscalate(actor, command)) {
                        msg.tell(actor, "errors.escalation-denied", v.text("command", command));
                        // Leaves the switch early, but the confirmation, announcement and event
                        // below still follow.
                        break;
                    }
                    // Deferred to a later tick so the warning's own messages and event go out
                    // before the escalated command runs.
                    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
                }
            }
            case MUTE -> {
                if (target != null) {
                    // Only online targets go into the cache; offline ones are picked up by the
                    // login check.
                    mutes.put(target.getUniqueId(), p);
                    Platform.send(target, msg().component("target.mute", v));
                }
            }
            case KICK -> {
                if (target != null) {
                    Platform.kick(target, msg.component("kick-screen", v));
                }
            }
            case BAN -> {
                Component screen = banScreen(p);
                if (target != null) {
                    Platform.kick(target, screen);
                }
                // The ban screen is built once and reused for every kicked player.
                if (p.ip() != null) {
                    // Also kicks everyone else online from the same address, except exempt players.
                    for (Player other : Bukkit.getOnlinePlayers()) {
                        // The target's own kick has already happened above; if they share the
                        // address they are kicked again here unless exempt.
                        if (p.ip().equals(ip(other)) && !other.hasPermission(settings().exemptPermission)) {
                            Platform.kick(other, screen);
                        }
                    }
                }
            }
        }

        msg.tell(actor, "done." + p.type().key(), v);
        announce(p.type().key(), p.silent(), v, actor);
        Bukkit.getPluginManager().callEvent(new PunishmentEvent(p, actor));
    }

    /** The screen a banned player sees when they try to join. */
    public Component banScreen(Punishment p) {
        return msg().component(p.permanent() ? "ban-screen-permanent" : "ban-screen", vars(p));
    }

    /** Builds the standard set of placeholders for a punishment. */
    public Msg.Vars vars(Punishment p) {
        Msg msg = msg();
        long now = System.currentTimeMillis();
        // Warnings and kicks get an empty length; remaining and expires are still filled in for
        // them.
        String length = p.type() != Punishment.Type.MUTE && p.type() != Punishment.Type.BAN
                ? ""
                : p.permanent()
                        ? msg.raw("permanent")
                        : Durations.format(p.expires() - p.created(), msg.raw("permanent"));
        String remaining = p.permanent()
                ? msg.raw("permanent")
                : Durations.format(Math.max(0, p.expires() - now), msg.raw("permanent"));
        String expires = p.permanent()
                ? msg.raw("never")
                : settings().dates.format(Instant.ofEpochMilli(p.expires()));

        return Msg.vars()
                .text("id", p.id())
                .text("target", p.targetName())
                .text("actor", p.actorName())
                .text("reason", p.reason())
                .text("length", length)
                .text("remaining", remaining)
                .text("expires", expires)
                .text("date", settings().dates.format(Instant.ofEpochMilli(p.created())))
                .raw("type", msg.type(p));
    }

    /** Announces a punishment according to config: staff only, everyone, or nobody. */
    public void announce(String kind, boolean silent, Msg.Vars v, CommandSender actor) {
        // A silent punishment always goes to staff only, whatever the configured broadcast mode.
        String mode = silent ? "staff" : settings().broadcast(kind);
        if (mode.equals("none")) {
            return;
        }
        String line = msg().raw("prefix")
                + (silent ? msg().raw("silent-tag") : "")
                + msg().fill(msg().raw("broadcast." + kind), v);
        Component component = Msg.MM.deserialize(line);
        // The console hears every announcement.
        if (mode.equals("everyone")) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                Platform.send(p, component);
            }
            Platform.send(Bukkit.getConsoleSender(), component);
        } else {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // In staff mode the actor is left out, since they already got their own
                // confirmation.
                if (p.equals(actor) || !p.hasPermission("punishments.notify")) {
                    continue;
                }
                Platform.send(p, component);
            }
            Platform.send(Bukkit.getConsoleSender(), component);
        }
    }

    // ------------------------------------------------------------------
    // Lifting punishments
    // ------------------------------------------------------------------

    /**
     * Lifts the active punishment of {@code type} against {@code name}: the
     * latest warning, or every active mute/ban. Storage work (resolving the
     * name, any revocation) runs off the server thread; enforcement and the
     * report happen on the server thread.
     */
    public void lift(CommandSender actor, Punishment.Type type, String name) {
        Msg msg = msg();
        String by = actorName(actor, msg);
        long now = System.currentTimeMillis();
        Player online = Bukkit.getPlayerExact(name);

        async(
                () -> {
                    Target t = resolve(name, online);
                    if (t == null) {
                        return null; // unknown player
                    }
                    if (type == Punishment.Type.WARN) {
                        Optional<Punishment> w = storage.latestWarning(t.uuid());
                        if (w.isEmpty()) {
                            // An id of 0 marks that no warning was found, which is reported as no
                            // warnings.
                            return new Object[] {t, 0L};
                        }
                        storage.revoke(w.get().id(), by, now);
                        return new Object[] {t, w.get().id()};
                    }
                    // For mutes and bans the second value is the number revoked, so 0 again means
                    // nothing was active.
                    return new Object[] {t, (long) storage.revokeAll(type, t.uuid(), by, now)};
                },
                result -> {
                    if (result == null) {
                        msg.tell(actor, "errors.unknown-player", Msg.vars().text("target", name));
                        return;
                    }
                    Target t = (Target) result[0];
                    long n = (Long) result[1];
                    Msg.Vars v = Msg.vars()
                            .text("target", t.name())
                            .text("actor", by)
                            .text("id", n);

                    String kind = switch (type) {
                        case MUTE -> "unmute";
                        case BAN -> "unban";
                        default -> "unwarn";
                    };
                    if (n == 0) {
                        msg.tell(
                                actor,
                                switch (type) {
                                    case MUTE -> "errors.not-muted";
                                    case BAN -> "errors.not-banned";
                                    default -> "errors.no-warnings";
                                },
                                v);
                        return;
                    }
                    if (type == Punishment.Type.MUTE) {
                        // Lifting a ban needs no cache change; an IP-ban entry in addressBanned
                        // stays until that player's next login.
                        mutes.remove(t.uuid());
                        Player p = Bukkit.getPlayer(t.uuid());
                        if (p != null) {
                            Platform.send(p, msg().component("target.unmute", v));
                        }
                    }

                    msg.tell(actor, "done." + kind, v);
                    announce(kind, false, v, actor);
                    Bukkit.getPluginManager().callEvent(new PunishmentRevokeEvent(type, t.uuid(), t.name(), actor));
                },
                actor);
    }

    /** Revokes a punishment by id. */
    public void revokeId(CommandSender actor, long id) {
        Msg msg = msg();
        String by = actorName(actor, msg);
        long now = System.currentTimeMillis();
        async(
                () -> {
                    Optional<Punishment> p = storage.get(id);
                    if (p.isEmpty()) {
                        return new Object[] {null, false};
                    }
                    return new Object[] {p.get(), storage.revoke(id, by, now)};
                },
                r -> {
                    Punishment x = (Punishment) r[0];
                    if (x == null) {
                        msg.tell(actor, "errors.unknown-id", Msg.vars().text("id", id));
                        return;
                    }
                    // Revoke reports false when the punishment was already inactive or revoked.
                    if (!(boolean) r[1]) {
                        msg.tell(actor, "errors.already-revoked", Msg.vars().text("id", id));
                        return;
                    }
                    if (x.type() == Punishment.Type.MUTE && x.inForce(now)) {
                        // Removes the cache entry by target, whichever mute is cached, because
                        // mutes in force never stack; a lapsed one is not the cached mute.
                        mutes.remove(x.target());
                        Player p = Bukkit.getPlayer(x.target());
                        if (p != null) {
                            Platform.send(p, msg().component("target.unmute", vars(x)));
                        }
                    }
                    msg.tell(actor, "done.revoke", vars(x));
                    Bukkit.getPluginManager().callEvent(new PunishmentRevokeEvent(x.type(), x.target(), x.targetName(), actor));
                },
                actor);
    }

    // ------------------------------------------------------------------
    // Information
    // ------------------------------------------------------------------

    /** Hands {@code then} a summary of {@code name}, or tells the asker if the player is unknown. */
    public void summary(CommandSender asker, String name, Consumer<Summary> then) {
        Player online = Bukkit.getPlayerExact(name);
        long now = System.currentTimeMillis();
        // A lifetime of 0 or less counts all warnings ever given.
        long since = settings().warningLifetime > 0 ? now - settings().warningLifetime : 0;
        async(
                () -> {
                    Target t = resolve(name, online);
                    if (t == null) {
                        return null;
                    }
                    return new Summary(
                            t,
                            storage.player(t.uuid()).orElse(null),
                            storage.inForce(Punishment.Type.MUTE, t.uuid(), null, now),
                            storage.inForce(Punishment.Type.BAN, t.uuid(), t.ip(), now),
                            storage.warnings(t.uuid(), since),
                            storage.count(t.uuid()),
                            online != null);
                },
                s -> {
                    if (s == null) {
                        msg().tell(asker, "errors.unknown-player", Msg.vars().text("target", name));
                        return;
                    }
                    then.accept(s);
                },
                asker);
    }

    public void history(CommandSender asker, String name, Consumer<List<Punishment>> then) {
        Player online = Bukkit.getPlayerExact(name);
        async(
                () -> {
                    Target t = resolve(name, online);
                    // The history is limited to 200 rows.
                    return t == null ? null : storage.history(t.uuid(), 200);
                },
                rows -> {
                    if (rows == null) {
                        msg().tell(asker, "errors.unknown-player", Msg.vars().text("target", name));
                        return;
                    }
                    then.accept(rows);
                },
                asker);
    }

    public void historyInChat(CommandSender asker, Summary s, List<Punishment> rows) {
        Msg msg = msg();
        long now = System.currentTimeMillis();
        msg.tell(
                asker,
                "history.header",
                Msg.vars().text("target", s.target().name())
                        .text("count", s.total())
                        .text("warnings", s.warnings()));
        if (rows.isEmpty()) {
            msg.tell(asker, "history.empty", Msg.vars().text("target", s.target().name()));
            return;
        }
        int shown = 0;
        for (Punishment p : rows) {
            // Shows at most 15 rows in chat, whatever the list holds.
            if (shown++ >= 15) {
                break;
            }
            Msg.Vars v = vars(p);
            String lengthPart = p.type() != Punishment.Type.MUTE && p.type() != Punishment.Type.BAN
                    ? ""
                    : msg.fill(msg.raw("history.length-part"), v);
            v.raw("length_part", lengthPart)
                    .raw("status", msg.fill(msg.raw(statusKey(p, now)), Msg.vars().text("by", p.revokedBy())));
            Platform.send(asker,
                    Msg.MM.deserialize(msg.fill(msg.raw("history.line"), v)));
        }
    }

    /** The message key describing where a punishment stands right now. */
    public static String statusKey(Punishment p, long now) {
        if (p.type() == Punishment.Type.KICK) {
            return "history.status-none";
        }
        // Revocation takes priority over expiry, so a revoked punishment never reads as expired.
        if (p.revokedBy() != null) {
            return "history.status-revoked";
        }
        if (p.type() == Punishment.Type.WARN) {
            return p.active() ? "history.status-active" : "history.status-expired";
        }
        return p.inForce(now) ? "history.status-active" : "history.status-expired";
    }

    /** Remembers (on the storage thread) whether a player currently has the exempt permission. */
    public void rememberExempt(Player p) {
        boolean exempt = p.hasPermission(settings().exemptPermission);
        UUID uuid = p.getUniqueId();
        async(
                () -> {
                    storage.exempt(uuid, exempt);
                    return null;
                },
                null,
                null);
    }

    // ------------------------------------------------------------------
    // Join / leave
    // ------------------------------------------------------------------

    /**
     * Decides, from the async pre-login event, whether the player may join.
     * Blocks the connecting thread briefly, which is why it has a timeout.
     *
     * @return a serialized MiniMessage denial, or {@code null} to let them in
     */
    public String checkLogin(UUID uuid, String name, String ip) {
        long now = System.currentTimeMillis();
        try {
            Object[] r = blocking(() -> {
                // The player is recorded before the ban check, so their name and address are
                // stored even if they end up denied.
                storage.seen(uuid, name, ip, now);
                // The account's own ban is looked up first, so a newer IP ban of another account
                // cannot hide it.
                Optional<Punishment> ban = storage.inForce(Punishment.Type.BAN, uuid, null, now);
                if (ban.isEmpty()) ban = storage.inForce(
                        Punishment.Type.BAN, uuid, publicAddress(ip) ? ip : null, now);
                Optional<Punishment> mute = storage.inForce(Punishment.Type.MUTE, uuid, null, now);
                return new Object[] {ban, mute};
            });
            // The unchecked casts hold because the work above always returns a ban and a mute, in
            // that order.
            Optional<Punishment> ban = (Optional<Punishment>) r[0];
            Optional<Punishment> mute = (Optional<Punishment>) r[1];
            // Rebuilt from storage on every login so the cache never keeps a mute that was lifted
            // while they were offline.
            mute.ifPresentOrElse(m -> mutes.put(uuid, m), () -> mutes.remove(uuid));
            addressBanned.remove(uuid);

            if (ban.isEmpty()) {
                return null;
            }
            // A ban found only through the address belongs to another account; the player is let
            // in but remembered.
            if (!ban.get().target().equals(uuid)) {
                // Caught by an IP ban on another account: let them in, but remember it.
                addressBanned.put(uuid, ban.get());
                return null;
            }
            return Msg.MM.serialize(banScreen(ban.get()));
        } catch (Exception e) {
            // Never lock a player out because our storage is having a bad day.
            plugin.getLogger().log(Level.SEVERE, "Could not check " + name + " for bans; letting them in", e);
            return null;
        }
    }

    /** Shows any warnings issued while {@code player} was offline. */
    public void deliverWarnings(Player player) {
        async(
                () -> storage.unseenWarnings(player.getUniqueId()),
                list -> {
                    // The player may have left while the query ran.
                    if (!player.isOnline() || list.isEmpty()) {
                        return;
                    }
                    List<Punishment> pending = new ArrayList<>(list);
                    if (settings().popup && plugin.dialogs() != null) {
                        // Only the latest unseen warning is shown as a dialog; it is not marked
                        // seen here, so it stays pending until acknowledged.
                        plugin.dialogs().warned(player, pending.get(pending.size() - 1), -1);
                        for (int i = 0; i < pending.size() - 1; i++) {
                            Platform.send(
                                    player, msg().component("target.warn", vars(pending.get(i)).text("count", "?")));
                            markSeen(pending.get(i).id());
                        }
                    } else {
                        for (Punishment p : pending) {
                            Platform.send(player, msg().component("target.warn", vars(p).text("count", "?")));
                            markSeen(p.id());
                        }
                    }
                },
                null);
    }

    /** Marks one warning as seen, if it belongs to {@code player}. */
    public void acknowledge(Player player, long id) {
        async(
                () -> {
                    Optional<Punishment> p = storage.get(id);
                    // A player can only acknowledge their own warnings; other ids are ignored
                    // quietly.
                    if (p.isPresent() && p.get().target().equals(player.getUniqueId())) {
                        storage.markSeen(id);
                    }
                    return null;
                },
                null,
                null);
    }

    public void markSeen(long id) {
        async(
                () -> {
                    storage.markSeen(id);
                    return null;
                },
                null,
                null);
    }

    /** The cached mute for {@code uuid}, discarding it if it has just lapsed. */
    public Punishment muteOf(UUID uuid) {
        Punishment m = mutes.get(uuid);
        // A lapsed mute is dropped from the cache on first read; nothing else clears it.
        if (m != null && !m.inForce(System.currentTimeMillis())) {
            mutes.remove(uuid);
            return null;
        }
        return m;
    }
}
