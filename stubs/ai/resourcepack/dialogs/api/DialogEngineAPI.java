// Stand-in of the Dialog Engine plug-in's API (no registry serves it).
package ai.resourcepack.dialogs.api;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface DialogEngineAPI {
    /** Loads every screen definition the plug-in ships, as namespace:id. */
    void installDrawn(Plugin plugin, String namespace);
    /** The loaded screens, as namespace:id. */
    Set<String> ids();
    /** Shows a screen filled with the values; false for an unknown id. */
    boolean open(Player player, String id, Map<String, String> values);
    void close(Player player);
    /** The player's current choice for an input of the open screen. */
    Optional<String> setting(Player player, String key);
}
