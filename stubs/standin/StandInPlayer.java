// Stand-in of a player on the Minecraft server: a name with a fixed offline-mode UUID, an
// address, op status and permission grants; what it is sent is kept and printed.
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    volatile InetSocketAddress address;
    volatile boolean online;
    volatile boolean met;
    public volatile boolean op;
    /** Explicit grants (perm verb); they win over every default. */
    public final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    /** Players this one cannot see. */
    public final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    /** Every message received, without colour codes. */
    public final List<String> messages = new CopyOnWriteArrayList<>();

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public InetSocketAddress getAddress() { return online ? address : null; }
    @Override public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    /** Clients get the command tree again; the stand-in has no client to send it to. */
    @Override public void updateCommands() { }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message);
    }

    @Override
    public void sendMessage(String message) {
        String text = StandInServer.plain(message);
        messages.add(text);
        server.print("[to " + name + "] " + text);
    }

    /** An explicit grant wins; else a registered node's default; else ops only. */
    @Override
    public boolean hasPermission(String node) {
        // Grants are matched case-sensitively; Bukkit lower-cases permission names first.
        Boolean grant = grants.get(node);
        if (grant != null) return grant;
        Permission p = server.getPluginManager().getPermission(node);
        return p != null ? p.getDefault().getValue(op) : op;
    }
}
