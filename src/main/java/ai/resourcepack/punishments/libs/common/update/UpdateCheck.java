package ai.resourcepack.punishments.libs.common.update;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Asks Spigot for the latest version of a resource and tells the console and permitted players
 * when it is newer than the running one.
 */
public final class UpdateCheck {

    /** A newer version than the one running. */
    public record Update(String latest, String running, String url) {}

    /** Spigot's legacy update endpoint; it answers the latest version as plain text. */
    static final String ENDPOINT = "https://api.spigotmc.org/legacy/update.php";
    /** A system property naming another base URL for the endpoint. */
    public static final String URL_PROPERTY = "updatecheck.url";

    /** Fetches begun at load, by resource id, taken by the first checker that starts. */
    private static final Map<Integer, CompletableFuture<String>> EARLY = new ConcurrentHashMap<>();

    private final Plugin plugin;
    private final int resource;
    private String name;
    private String permission;
    private BooleanSupplier enabledWhen = () -> true;
    private BiConsumer<Player, Update> player = (p, u) -> { };
    private volatile String status = "not checked";
    private volatile boolean stopped;
    private Update update;
    private Listener joins;

    private UpdateCheck(Plugin plugin, int resource) {
        this.plugin = plugin;
        this.resource = resource;
        this.name = plugin.getName();
    }

    /** Starts fetching the latest version at load, so the answer is there by enable. */
    public static void early(Plugin plugin, int resource) {
        // A second call for the same id replaces the earlier fetch.
        EARLY.put(resource, CompletableFuture.supplyAsync(() -> fetch(resource)));
    }

    public static UpdateCheck spigot(Plugin plugin, int resource) {
        return new UpdateCheck(plugin, resource);
    }

    public UpdateCheck name(String name) { this.name = name; return this; }
    public UpdateCheck permission(String permission) { this.permission = permission; return this; }
    public UpdateCheck enabledWhen(BooleanSupplier enabledWhen) { this.enabledWhen = enabledWhen; return this; }
    public UpdateCheck player(BiConsumer<Player, Update> player) { this.player = player; return this; }

    /** What the check has found so far, for the startup banner. */
    public String status() {
        return status;
    }

    /** Checks off the server thread, using the fetch begun at load when there is one. */
    public void start() {
        // Cleared so that start after stop works again.
        stopped = false;
        if (!enabledWhen.getAsBoolean()) {
            status = "off";
            return;
        }
        // Removed so an early fetch serves one checker only; any later start fetches anew.
        CompletableFuture<String> latest = EARLY.remove(resource);
        if (latest == null) latest = CompletableFuture.supplyAsync(() -> fetch(resource));
        if (latest.isDone()) {
            // A fetch that already failed becomes null, which found reports as "could not check".
            found(latest.handle((v, e) -> e == null ? v : null).join());
        } else {
            status = "checking";
            // The callback runs on a pool thread; runTask moves found to the server thread, where
            // players and listeners are touched.
            latest.whenComplete((v, e) -> Bukkit.getScheduler().runTask(plugin, () -> found(e == null ? v : null)));
        }
    }

    /** Leaves no listener behind; an answer still on its way is dropped. */
    public void stop() {
        stopped = true;
        if (joins != null) HandlerList.unregisterAll(joins);
        joins = null;
    }

    private void found(String latest) {
        // An answer that arrives after stop is dropped.
        if (stopped) return;
        String running = plugin.getDescription().getVersion();
        if (latest == null) {
            status = "could not check";
            return;
        }
        if (!newer(latest, running)) {
            status = "up to date";
            return;
        }
        update = new Update(latest, running, "https://www.spigotmc.org/resources/" + resource + "/");
        status = latest + " is out (you have " + running + ")";
        plugin.getLogger().info(name + " " + latest + " is out (you have " + running + "): " + update.url());
        // Players already online are told now; the join listener tells those who come later.
        for (Player p : Bukkit.getOnlinePlayers()) tell(p);
        joins = new Listener() {
            @EventHandler
            public void onJoin(PlayerJoinEvent event) {
                tell(event.getPlayer());
            }
        };
        Bukkit.getPluginManager().registerEvents(joins, plugin);
    }

    private void tell(Player p) {
        // With no permission set, every player is told.
        if (permission == null || p.hasPermission(permission)) player.accept(p, update);
    }

    /** Compares the versions number by number: 1.10 is newer than 1.9, and 1.2 equals 1.2.0. */
    static boolean newer(String latest, String running) {
        long[] a = numbers(latest);
        long[] b = numbers(running);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0;
            long y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static long[] numbers(String version) {
        // Splits on runs of non-digits; a leading non-digit leaves an empty first piece, which the
        // filter drops. A digit run beyond long's range throws NumberFormatException.
        return Arrays.stream(version.split("\\D+")).filter(s -> !s.isEmpty()).mapToLong(Long::parseLong).toArray();
    }

    private static String fetch(int resource) {
        try {
            // The property replaces the whole base; the resource query is always appended.
            String base = System.getProperty(URL_PROPERTY, ENDPOINT);
            HttpURLConnection c = (HttpURLConnection) URI.create(base + "?resource=" + resource).toURL().openConnection();
            // Five seconds each for connecting and reading, so a stalled host fails the future
            // instead of holding a pool thread.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Accepts dotted digits plus up to 32 trailing word, '.', '+' or '-' characters, such
            // as "1.4.2" or "2.0-beta". Any other body, such as a web page, fails.
            if (!body.matches("\\d+(\\.\\d+)*[\\w.+-]{0,32}")) throw new IOException("not a version: " + body);
            return body;
        } catch (IOException e) {
            // Unchecked because the supplier cannot throw IOException; the future then completes
            // exceptionally.
            throw new UncheckedIOException(e);
        }
    }
}
