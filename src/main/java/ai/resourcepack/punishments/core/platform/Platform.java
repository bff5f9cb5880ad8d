package ai.resourcepack.punishments.core.platform;

import java.lang.reflect.Field;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * What differs between servers, kept in one place so the rest works on Spigot and Paper alike:
 * text goes out as legacy section text, and the command map is reached by reflection.
 */
public final class Platform {

    /**
     * Bukkit's String messaging calls take section-sign colour codes, so every Component is
     * flattened to that form before it leaves.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Platform() {
    }

    public static String legacy(Component component) {
        return LEGACY.serialize(component);
    }

    public static void send(CommandSender to, Component message) {
        to.sendMessage(legacy(message));
    }

    public static void kick(Player player, Component screen) {
        player.kickPlayer(legacy(screen));
    }

    /** The server's command map, which both servers expose as getCommandMap on their server class. */
    public static CommandMap commandMap() {
        try {
            // Looked up on the runtime class rather than the Server interface, so the call works
            // whether or not the interface declares it.
            return (CommandMap) Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reach the server's command map", e);
        }
    }

    /** The map's live known-commands map: the knownCommands field of the map or a superclass. */
    @SuppressWarnings("unchecked")
    public static Map<String, Command> knownCommands(CommandMap map) {
        // getDeclaredField sees only the class's own fields, so the walk climbs to the superclass
        // that declares the map.
        for (Class<?> c = map.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("knownCommands");
                field.setAccessible(true);
                // The map returned is the live one: entries put or removed here register or drop
                // commands on the server.
                return (Map<String, Command>) field.get(map);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot reach the known commands", e);
            }
        }
        throw new IllegalStateException("The command map has no known commands");
    }

    /** A player the server has met under this name, ignoring case, or null. */
    public static OfflinePlayer cachedOffline(String name) {
        // Scans every player the server has seen, so the cost grows with that count. A null stored
        // name never matches, and name itself must not be null.
        for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
            if (name.equalsIgnoreCase(p.getName())) return p;
        }
        return null;
    }
}
