/*
 * Registers the plugin's punishment commands directly into the server's command map and routes
 * each one to a handler. Each handler either parses the arguments into a Service.Request or passes
 * the target to plugin.service(). The "/punishments act …" subcommand carries button clicks from
 * the dialogs back into the same service calls. The `registered` list is shared between add and
 * unregister, and register clears it first, so calling register again replaces the earlier
 * commands instead of stacking them.
 */
package ai.resourcepack.punishments.core;

import ai.resourcepack.punishments.PunishmentsPlugin;
import ai.resourcepack.punishments.api.Punishment;
import ai.resourcepack.punishments.core.dialog.Dialogs;
import ai.resourcepack.punishments.core.platform.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.entity.Player;

/** Registers the punishment commands at runtime. */
public final class Commands {

    private final PunishmentsPlugin plugin;
    /**
     * Every command this instance put into the map. unregister uses it to remove exactly these
     * objects and nothing that other plugins own.
     */
    private final List<Command> registered = new ArrayList<>();

    public Commands(PunishmentsPlugin plugin) {
        this.plugin = plugin;
    }

    public void register() {
        // Removing the previous set first lets register run again after a settings change without
        // leaving stale names behind.
        unregister();
        add("punish", "punishments.punish", "/<command> [player]", this::punish);
        // The boolean is passed on as expectsDuration: true for mute and tempban, false for warn,
        // kick and ban.
        add("warn", "punishments.warn", "/<command> <player> [-s] [reason]",
                (s, a) -> punishment(s, a, Punishment.Type.WARN, false, "warn"));
        add("unwarn", "punishments.unwarn", "/<command> <player>",
                (s, a) -> lift(s, a, Punishment.Type.WARN, "unwarn"));
        add("mute", "punishments.mute", "/<command> <player> [length] [-s] [reason]",
                (s, a) -> punishment(s, a, Punishment.Type.MUTE, true, "mute"));
        add("unmute", "punishments.unmute", "/<command> <player>",
                (s, a) -> lift(s, a, Punishment.Type.MUTE, "unmute"));
        add("kick", "punishments.kick", "/<command> <player> [-s] [reason]",
                (s, a) -> punishment(s, a, Punishment.Type.KICK, false, "kick"));
        add("tempban", "punishments.tempban", "/<command> <player> <length> [-s] [-ip] [reason]",
                (s, a) -> punishment(s, a, Punishment.Type.BAN, true, "tempban"));
        add("ban", "punishments.ban", "/<command> <player> [length] [-s] [-ip] [reason]",
                (s, a) -> punishment(s, a, Punishment.Type.BAN, false, "ban"));
        add("unban", "punishments.unban", "/<command> <player>",
                (s, a) -> lift(s, a, Punishment.Type.BAN, "unban"));
        add("history", "punishments.history", "/<command> <player>", this::history);
        // With a null permission, Bukkit's testPermissionSilent lets every sender through, so
        // admin must check permissions for each subcommand itself.
        add("punishments", null, "/<command> <reload|revoke <id>>", this::admin);

        // Re-send the command tree so clients pick up the changes.
        Bukkit.getOnlinePlayers().forEach(Player::updateCommands);
    }

    /**
     * Undoes add for each recorded command, both through Command.unregister and by deleting its
     * entries from the known-commands map.
     */
    public void unregister() {
        CommandMap map = Platform.commandMap();
        Map<String, Command> known = Platform.knownCommands(map);
        for (Command c : registered) {
            c.unregister(map);
            // Compares by identity because one command object sits under several keys (name,
            // aliases and the "punishments:"-prefixed labels), and every one of them must go.
            known.values().removeIf(x -> x == c);
        }
        registered.clear();
    }

    // --- registration ------------------------------------------------------

    private void add(String key, String permission, String usage, Handler handler) {
        Settings.CommandSpec spec = plugin.settings().command(key);
        // A command disabled in settings is never created, so it stays absent until a later
        // register finds it enabled.
        if (!spec.enabled()) return;

        CommandMap map = Platform.commandMap();
        Map<String, Command> known = Platform.knownCommands(map);
        List<String> names = new ArrayList<>(spec.aliases());
        names.add(spec.name());
        for (String n : names) {
            Command old = known.get(n);
            // Plain labels held by another plugin's command are freed. Entries that are already a
            // PunishmentsCommand are left alone, because the puts below overwrite them.
            if (old != null && !(old instanceof PunishmentsCommand)) {
                known.remove(n); // take over plain names held by other commands
            }
        }
        PunishmentsCommand cmd =
                new PunishmentsCommand(key, spec.name(), spec.aliases(), permission, usage, handler);
        // Registering under the "punishments" fallback prefix also makes labels such as
        // "punishments:warn" resolve. The explicit puts that follow then force the plain name and
        // aliases onto this command.
        map.register("punishments", cmd);
        known.put(spec.name(), cmd);
        for (String a : spec.aliases()) known.put(a, cmd);
        registered.add(cmd);
    }

    @FunctionalInterface
    private interface Handler {
        void run(CommandSender sender, String[] args);
    }

    /**
     * key is the fixed settings key such as "warn", not the configurable name. Tab completion uses
     * it, so completion works the same after a rename.
     */
    private final class PunishmentsCommand extends Command {
        private final String key;
        private final Handler handler;

        PunishmentsCommand(String key, String name, List<String> aliases,
                           String permission, String usage, Handler handler) {
            super(name, "Punishments: " + key, usage, aliases);
            this.key = key;
            this.handler = handler;
            setPermission(permission);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // When the command is run on behalf of another sender, the callee is used for both the
            // permission check and the handler, so the command acts as that sender.
            CommandSender real = sender instanceof ProxiedCommandSender proxied
                    ? proxied.getCallee() : sender;
            if (!testPermissionSilent(real)) {
                plugin.msg().tell(real, "errors.no-permission", null);
                // Returns true on every path. Handlers report errors through their own messages.
                return true;
            }
            handler.run(real, args);
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            if (!testPermissionSilent(sender)) return List.of();
            return complete(key, sender, args);
        }
    }

    // --- handlers ----------------------------------------------------------

    private void punish(CommandSender sender, String[] args) {
        // Dialogs can only be opened for a Player, so any other sender gets the history command's
        // usage line instead.
        if (!(sender instanceof Player player)) {
            usage(sender, "history");
            return;
        }
        Dialogs dialogs = plugin.dialogs();
        if (dialogs == null) {
            plugin.msg().tell(sender, "errors.no-dialogs", null);
            return;
        }
        // With no argument the player-list dialog opens. With a name, the target's summary is
        // looked up and the panel opens in the callback.
        if (args.length == 0) {
            dialogs.players(player);
        } else {
            plugin.service().summary(player, args[0], summary -> dialogs.panel(player, summary));
        }
    }

    private void history(CommandSender sender, String[] args) {
        if (args.length < 1) {
            usage(sender, "history");
            return;
        }
        Service service = plugin.service();
        // The summary resolves the typed argument to a target, and that target's resolved name
        // drives the history lookup. The page then goes to a dialog for players when dialogs
        // exist, and to chat otherwise.
        service.summary(sender, args[0], summary ->
                service.history(sender, summary.target().name(), page -> {
                    Dialogs dialogs = plugin.dialogs();
                    if (sender instanceof Player p && dialogs != null) {
                        dialogs.history(p, summary, page);
                    } else {
                        service.historyInChat(sender, summary, page);
                    }
                }));
    }

    /**
     * Parses "<player> [length] [flags] [reason]". For example, "/mute Steve 7d -s spamming chat"
     * gives length 604_800_000 ms, silent true and reason "spamming chat". Flags are recognised
     * anywhere and are never part of the reason.
     */
    private void punishment(CommandSender sender, String[] args, Punishment.Type type,
                            boolean expectsDuration, String key) {
        if (args.length < 1) {
            usage(sender, key);
            return;
        }
        boolean silent = false;
        boolean ip = false;
        // null means no length was given, and the service decides what applies.
        Long length = null;
        // Warn and kick never take a length, so "/warn Steve 3d" keeps "3d" as the reason.
        boolean lengthDone = type == Punishment.Type.WARN || type == Punishment.Type.KICK;
        List<String> reason = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            String lower = a.toLowerCase(Locale.ROOT);
            if (lower.equals("-s") || lower.equals("-silent")) {
                silent = true;
            } else if (lower.equals("-ip")) {
                // "-ip" is consumed for every type but only takes effect on bans. It is never
                // added to the reason.
                if (type == Punishment.Type.BAN) ip = true;
            } else if (!lengthDone && reason.isEmpty() && lower.equals("default")) {
                // The literal "default" in the length's place stays unassigned, so the
                // configured/default length applies.
            } else if (!lengthDone && reason.isEmpty() && Durations.isDuration(lower)) {
                // A length token is only taken before any reason has started.
                length = Durations.parse(lower);
                // Only the first duration token counts. In "/ban Steve spam 7d" the reason has
                // already started, so the length stays null and the reason becomes "spam 7d".
                lengthDone = true;
            } else {
                reason.add(a);
            }
        }
        // The address-ban permission is checked only after parsing, when it is known that "-ip"
        // was used on a ban.
        if (ip && !sender.hasPermission("punishments.ban.ip")) {
            plugin.msg().tell(sender, "errors.no-permission", null);
            return;
        }
        // args[0] is passed exactly as typed, and the reason words are joined with single spaces.
        plugin.service().punish(new Service.Request(sender, type, args[0],
                length, silent, ip, String.join(" ", reason), expectsDuration));
    }

    private void lift(CommandSender sender, String[] args, Punishment.Type type, String key) {
        if (args.length < 1) {
            usage(sender, key);
            return;
        }
        plugin.service().lift(sender, type, args[0]);
    }

    private void admin(CommandSender sender, String[] args) {
        // With no arguments, sub is "", which falls through to the default branch.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                if (!sender.hasPermission("punishments.admin")) {
                    plugin.msg().tell(sender, "errors.no-permission", null);
                    return;
                }
                plugin.reloadEverything();
                plugin.msg().tell(sender, "reloaded", null);
            }
            case "revoke" -> {
                if (args.length < 2) {
                    usage(sender, "punishments");
                    return;
                }
                if (!sender.hasPermission("punishments.revoke")) {
                    plugin.msg().tell(sender, "errors.no-permission", null);
                    return;
                }
                try {
                    // A leading "#" is stripped, so "#42" and "42" both revoke id 42.
                    plugin.service().revokeId(sender, Long.parseLong(args[1].replace("#", "")));
                } catch (NumberFormatException e) {
                    plugin.msg().tell(sender, "errors.unknown-id", Msg.vars().text("id", args[1]));
                }
            }
            case "ack" -> {
                // Non-players, a missing id and a non-numeric id all end here with no message.
                if (args.length >= 2 && sender instanceof Player p) {
                    try {
                        plugin.service().acknowledge(p, Long.parseLong(args[1]));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            case "act" -> act(sender, args);
            // Unknown subcommands also land here. Admins see the usage line and everyone else sees
            // the no-permission message.
            default -> {
                if (sender.hasPermission("punishments.admin")) {
                    usage(sender, "punishments");
                } else {
                    plugin.msg().tell(sender, "errors.no-permission", null);
                }
            }
        }
    }

    /** Button actions sent from the dialogs (/punishments act …). */
    private void act(CommandSender sender, String[] args) {
        // args[0] is "act", args[1] is the action and args[2] the optional target. A missing
        // action, no dialogs or a non-player sender end the call with no reply.
        Dialogs dialogs = plugin.dialogs();
        if (!(sender instanceof Player player) || dialogs == null || args.length < 2) return;
        String what = args[1].toLowerCase(Locale.ROOT);
        String target = args.length >= 3 ? args[2] : null;
        Settings settings = plugin.settings();
        Service service = plugin.service();
        switch (what) {
            case "warn", "mute", "kick", "tempban", "ban" -> {
                if (target == null) return;
                // The permission node is built from the action word, so it matches the node of the
                // command with the same name.
                if (!player.hasPermission("punishments." + what)) {
                    plugin.msg().tell(player, "errors.no-permission", null);
                    return;
                }
                // The reason preset, silent flag and length come from the state the player chose
                // in the dialog. Length is read only for mute and tempban, and a plain ban is then
                // forced to PERMANENT.
                String preset = dialogs.reasonKey(player);
                boolean silent = dialogs.silent(player);
                Long length = (what.equals("mute") || what.equals("tempban"))
                        ? dialogs.length(player) : null;
                Punishment.Type type = switch (what) {
                    case "warn" -> Punishment.Type.WARN;
                    case "mute" -> Punishment.Type.MUTE;
                    case "kick" -> Punishment.Type.KICK;
                    default -> Punishment.Type.BAN;
                };
                if (what.equals("ban")) length = Durations.PERMANENT;
                Settings.Reason reason = settings.reasons.get(preset);
                // If the preset key is not among the configured reasons, the raw key is shown as
                // the label.
                String reasonLabel = reason == null ? preset : reason.label();
                if (type == Punishment.Type.BAN) {
                    // Bans go through a confirm step first.
                    long shown = length != null ? length
                            : (reason != null && reason.tempban() != 0)
                              ? reason.tempban() : settings.defaultTempban;
                    // The displayed length is the chosen length, else the preset's tempban when
                    // non-zero, else settings.defaultTempban. A ban carries -1, which formats as
                    // the "permanent" message text. The Pending keeps the possibly-null length for
                    // the later "confirm" action.
                    dialogs.confirm(player, new Dialogs.Pending(type, target, length, silent,
                            "#" + preset, what.equals("tempban"), reasonLabel,
                            Durations.format(shown, plugin.msg().raw("permanent"))));
                    return;
                }
                // The reason is sent as "#" plus the preset key, address bans are never made from
                // the dialog, and expectsDuration is true only for mutes.
                service.punish(new Service.Request(player, type, target, length, silent, false,
                        "#" + preset, type == Punishment.Type.MUTE));
                // Kicks and warnings close the dialog; mutes refresh the panel.
                if (type == Punishment.Type.KICK || type == Punishment.Type.WARN) {
                    dialogs.close(player);
                } else {
                    dialogs.refreshPanel(player, target);
                }
            }
            case "confirm" -> {
                // Without a stored pending ban, for example after a duplicate click, the dialog
                // simply closes.
                Dialogs.Pending p = dialogs.takePending(player);
                if (p == null) {
                    dialogs.close(player);
                    return;
                }
                // The permission is checked again at confirm time, using the node that matches
                // whether the pending ban is temporary.
                if (!player.hasPermission(p.temp() ? "punishments.tempban" : "punishments.ban")) {
                    plugin.msg().tell(player, "errors.no-permission", null);
                    return;
                }
                // Extra words after "confirm" are added to the preset reference. For example, "act
                // confirm griefing spawn" gives "#preset griefing spawn".
                String details = args.length > 2
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim() : "";
                String input = details.isEmpty() ? p.reasonInput() : p.reasonInput() + " " + details;
                service.punish(new Service.Request(player, p.type(), p.target(),
                        p.length(), p.silent(), false, input, p.temp()));
                dialogs.refreshPanel(player, p.target());
            }
            case "unmute", "unban" -> {
                if (target == null) return;
                if (!player.hasPermission("punishments." + what)) {
                    plugin.msg().tell(player, "errors.no-permission", null);
                    return;
                }
                service.lift(player, what.equals("unmute")
                        ? Punishment.Type.MUTE : Punishment.Type.BAN, target);
                dialogs.refreshPanel(player, target);
            }
            case "revoke" -> {
                if (target == null) return;
                if (!player.hasPermission("punishments.revoke")) {
                    plugin.msg().tell(player, "errors.no-permission", null);
                    return;
                }
                try {
                    // For revoke, the target slot holds a punishment id. A non-numeric id returns
                    // without a message or a refresh.
                    service.revokeId(player, Long.parseLong(target));
                } catch (NumberFormatException e) {
                    return;
                }
                dialogs.refreshHistory(player);
            }
            // "prev" in any case goes back one page, and anything else, including no target, goes
            // forward.
            case "page" -> dialogs.turn(player, "prev".equalsIgnoreCase(target) ? -1 : 1);
            default -> { }
        }
    }

    /**
     * The text is built from the configured command name, so a renamed command shows its real
     * label. For example, warn renamed to "w" shows "/w <player> [-s] [reason]".
     */
    private void usage(CommandSender s, String key) {
        String name = plugin.settings().command(key).name();
        String usage = switch (key) {
            case "warn", "kick" -> "/" + name + " <player> [-s] [reason]";
            case "mute" -> "/" + name + " <player> [length] [-s] [reason]";
            case "tempban" -> "/" + name + " <player> <length> [-s] [-ip] [reason]";
            case "ban" -> "/" + name + " <player> [length] [-s] [-ip] [reason]";
            case "history" -> "/" + name + " <player>";
            case "punishments" -> "/" + name + " reload | revoke <id>";
            default -> "/" + name + " <player>";
        };
        plugin.msg().tell(s, "errors.usage", Msg.vars().text("usage", usage));
    }

    // --- tab completion ----------------------------------------------------

    private List<String> complete(String key, CommandSender sender, String[] args) {
        // Relies on args holding at least one element. The last one is lowercased for prefix
        // matching.
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        // The admin command completes only its first word, offering reload and revoke.
        if (key.equals("punishments")) {
            if (args.length == 1) {
                for (String s : List.of("reload", "revoke")) {
                    if (s.startsWith(last)) out.add(s);
                }
            }
            return out;
        }
        if (args.length == 1) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // A player sender is not offered names of players it cannot see.
                if (sender instanceof Player s && !s.canSee(p)) continue;
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
            }
            return out;
        }
        boolean hasLength = key.equals("mute") || key.equals("tempban") || key.equals("ban");
        // Commands other than the five punishment types get nothing past the player name.
        if (!hasLength && !List.of("warn", "kick").contains(key)) return out;
        if (args.length == 2 && hasLength) {
            for (Settings.Length l : plugin.settings().lengths) {
                // Configured length ids are suggested only in the position right after the player,
                // and "default" is left out.
                if (!l.id().equals("default") && l.id().startsWith(last)) out.add(l.id());
            }
        }
        // Reason presets are offered as "#id". For example, typing "#sp" suggests "#spam" if that
        // preset exists.
        if (last.startsWith("#") || last.isEmpty()) {
            for (String id : plugin.settings().reasons.keySet()) {
                if (("#" + id).startsWith(last)) out.add("#" + id);
            }
        }
        if (last.startsWith("-")) {
            out.add("-s");
            if (key.equals("ban") || key.equals("tempban")) out.add("-ip");
        }
        return out;
    }
}
