// Stand-in of the Dialog Engine plug-in (no registry serves it): the stand-in server enables it
// before Punishments when asked to; while enabled, its API is the chat-line renderer Screens.
package ai.resourcepack.dialogs.api;

import ai.resourcepack.dialogs.Screens;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class DialogEngine extends JavaPlugin implements Listener {

    private static volatile DialogEngineAPI api;

    /** The engine's API, or null while the engine is not ready. */
    public static DialogEngineAPI api() {
        return api;
    }

    @Override
    public void onEnable() {
        api = new Screens(getLogger());
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        api = null;
    }

    /** A player who leaves has no screen open. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        DialogEngineAPI engine = api;
        if (engine != null) engine.close(event.getPlayer());
    }
}
