// Stand-in of the Minecraft server (no registry serves one): it loads the plug-in named by the
// plugin.yml on the classpath, runs its tasks on a server thread and takes console lines: plain
// commands and the verbs join, quit, op, perm, as, sign, book, tab, input, click and stop (see the
// README). With --dialog-engine (or start(true)) the Dialog Engine stand-in is enabled first.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import ai.resourcepack.dialogs.Screens;
import ai.resourcepack.dialogs.api.DialogEngine;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server {

    private final File folder;
    private final PrintStream out;
    private final SimplePluginManager pluginManager = new SimplePluginManager(this);
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final Scheduler scheduler = new Scheduler(this);
    private final ConsoleSender console = new ConsoleSender(this);
    /** Every player the server has a profile for, by lower-case name. */
    private final Map<String, StandInPlayer> profiles = new ConcurrentHashMap<>();
    /** Every line printed to the console, in order. */
    public final List<String> output = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        List<String> words = List.of(args);
        StandInServer server = new StandInServer(new File(words.isEmpty() || words.get(0).startsWith("--") ? "run" : words.get(0)), System.out);
        server.start(words.contains("--dialog-engine"));
        server.print("Stand-in server started; type stop to stop.");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null && server.running) {
                    String l = line;
                    if (!l.isBlank()) server.sync(() -> server.console(l));
                }
            } catch (IOException ignored) {
                // the console closed: stop as on end of input
            }
            server.sync(server::stop);
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            server.tick();
            Thread.sleep(50);
        }
    }

    // --- the server's life ---------------------------------------------------

    /** Loads the plug-in named by the plugin.yml on the classpath (onLoad), then enables it. */
    public void start() throws IOException, ReflectiveOperationException {
        start(false);
    }

    /** As start(), with the Dialog Engine stand-in loaded and enabled first when asked. */
    public void start(boolean dialogEngine) throws IOException, ReflectiveOperationException {
        if (dialogEngine) {
            pluginManager.enablePlugin(
                    load(new PluginDescriptionFile("DialogEngine", "0.4.1", DialogEngine.class.getName())));
        }
        JavaPlugin plugin;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            plugin = load(new PluginDescriptionFile(in));
        }
        pluginManager.enablePlugin(plugin);
    }

    JavaPlugin load(PluginDescriptionFile description) throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger(description.getName()));
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
        return plugin;
    }

    /** Disables the plug-ins, last enabled first. */
    public void stop() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) pluginManager.disablePlugin(plugins[i]);
        running = false;
    }

    /** One tick on the calling thread, which is the server thread while it ticks. */
    public void tick() {
        scheduler.tick();
    }

    /** Hands work to the server thread for the next tick. */
    public void sync(Runnable work) {
        scheduler.runTaskLater(null, work, 1);
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print((r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ") + "[" + name + "] " + r.getMessage()
                        + (r.getThrown() == null ? "" : " (" + r.getThrown() + ")"));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    public void print(String line) {
        output.add(line);
        synchronized (out) {
            out.println(line);
        }
    }

    /** Text without its legacy colour codes. */
    static String plain(String text) {
        return text == null ? "" : text.replaceAll("§[0-9a-fk-orxA-FK-ORX]", "");
    }

    // --- the console ---------------------------------------------------------

    /** Runs one console line on the server thread: a verb below, or else a command. */
    public void console(String line) {
        String[] w = line.stripLeading().split(" ", 3);
        String verb = w[0].toLowerCase(Locale.ROOT);
        String name = w.length > 1 ? w[1] : "";
        String rest = w.length < 3 ? "" : verb.equals("tab") ? w[2] : w[2].stripTrailing();
        switch (verb) {
            case "join" -> join(name, rest.isEmpty() ? "127.0.0.1" : rest);
            case "quit", "as", "sign", "book", "input", "click" -> {
                StandInPlayer p = (StandInPlayer) getPlayerExact(name);
                if (p == null) print("No player " + name + " is online.");
                else if (verb.equals("quit")) quit(p);
                else if (verb.equals("as")) say(p, rest);
                else if (verb.equals("sign")) print("sign " + (fire(new SignChangeEvent(p)) ? "cancelled" : "written: " + rest));
                else if (verb.equals("book")) print("book " + (fire(new PlayerEditBookEvent(p)) ? "cancelled" : "written: " + rest));
                else dialog(p, verb, rest);
            }
            case "op" -> profile(name).op = true;
            case "perm" -> profile(name).grants.put(rest.split(" ")[0], !rest.endsWith(" false"));
            case "tab" -> {
                CommandSender sender = name.equalsIgnoreCase("console") ? console : getPlayerExact(name);
                String partial = rest.startsWith("/") ? rest.substring(1) : rest;
                if (sender != null) print("[tab] " + String.join(", ", commandMap.tabComplete(sender, partial)));
            }
            case "stop" -> stop();
            default -> dispatchCommand(console, line.trim().startsWith("/") ? line.trim().substring(1) : line.trim());
        }
    }

    private boolean fire(Event event) {
        pluginManager.callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    /** input <name> <key> <value> chooses an option; click <name> <n> runs button n's command as the player. */
    private void dialog(StandInPlayer p, String verb, String rest) {
        if (!(DialogEngine.api() instanceof Screens screens)) {
            print("Dialog Engine is not running.");
            return;
        }
        String[] w = rest.trim().split(" ", 2);
        String command;
        try {
            if (verb.equals("input")) {
                String value = w.length > 1 ? w[1] : "";
                screens.choose(p, w[0], value);
                print("[input " + p.getName() + "] " + w[0] + " = " + value);
                return;
            }
            command = screens.button(p, w[0]);
        } catch (IllegalArgumentException e) {
            print(e.getMessage());
            return;
        }
        print("[click " + p.getName() + "] " + command);
        say(p, command);
    }

    /** A slash line is a command (preprocess event first); anything else is chat (chat event first). */
    public void say(StandInPlayer p, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, text);
            if (!fire(e)) dispatchCommand(p, e.getMessage().substring(1));
        } else {
            // Fired on the server thread; a server fires this event off it for player chat.
            AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p, text);
            if (!fire(e)) print("<" + p.getName() + "> " + e.getMessage());
        }
    }

    StandInPlayer profile(String name) {
        return profiles.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name));
    }

    /**
     * Pre-login runs off the server thread, as servers do; a refusal prints its screen, else the
     * join follows on the server thread. The future gives the player, or null when refused.
     */
    public CompletableFuture<StandInPlayer> join(String name, String ip) {
        CompletableFuture<StandInPlayer> joined = new CompletableFuture<>();
        // Joining a name already online fires a second join; a server first kicks the old session.
        StandInPlayer p = profile(name);
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            print("Not an address: " + ip);
            joined.complete(null);
            return joined;
        }
        Thread login = new Thread(() -> {
            AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(p.getName(), address, p.getUniqueId());
            pluginManager.callEvent(pre);
            if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                print("[refused " + p.getName() + "] " + plain(pre.getKickMessage()));
                joined.complete(null);
                return;
            }
            // No PlayerLoginEvent is fired between pre-login and join, unlike a server.
            sync(() -> {
                // The port is fixed at 25565; a server reports the client's own port.
                p.address = new InetSocketAddress(address, 25565);
                p.met = true;
                p.online = true;
                PlayerJoinEvent event = new PlayerJoinEvent(p, p.getName() + " joined the game");
                pluginManager.callEvent(event);
                if (p.online && event.getJoinMessage() != null) print(event.getJoinMessage());
                joined.complete(p);
            });
        }, "User Authenticator");
        login.setDaemon(true);
        login.start();
        return joined;
    }

    public void quit(StandInPlayer p) {
        if (!p.online) return;
        // Offline before the quit event fires; on a server the player is still listed as online
        // during it.
        p.online = false;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        print(p.getName() + " left the game");
    }

    /** A kick takes the player offline and fires the quit event. */
    void kick(StandInPlayer p, String message) {
        if (!p.online) return;
        // No PlayerKickEvent is fired first, unlike a server, so handlers cannot cancel a kick.
        print("[kick " + p.getName() + "] " + plain(message));
        quit(p);
    }

    // --- Server --------------------------------------------------------------

    /** What CraftServer offers and plug-ins reach by reflection. */
    public SimpleCommandMap getCommandMap() { return commandMap; }

    @Override public SimplePluginManager getPluginManager() { return pluginManager; }
    @Override public Scheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        List<StandInPlayer> online = new ArrayList<>();
        for (StandInPlayer p : profiles.values()) if (p.online) online.add(p);
        // Sorted by name in a new list; a server gives a read-only view in join order.
        online.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return online;
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer p = profiles.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.online ? p : null;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** Every player who has ever joined. */
    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return profiles.values().stream().filter(p -> p.met).toArray(OfflinePlayer[]::new);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        if (commandMap.dispatch(sender, line)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }
}
