package ai.resourcepack.punishments.core.dialog;

import ai.resourcepack.dialogs.api.DialogEngine;
import ai.resourcepack.dialogs.api.DialogEngineAPI;
import ai.resourcepack.punishments.PunishmentsPlugin;

/**
 * Bridges the drawn Dialogs screens to the plugin. The rest of the plugin
 * reaches them only through {@link Dialogs}; this is the single place that
 * depends on the Dialog Engine API.
 */
public final class DialogHook {

    /**
     * Static entry point only; the returned Dialogs instance is what the plugin keeps.
     */
    private DialogHook() {
    }

    /**
     * Attach the drawn Dialogs set and check every screen it should load. A
     * missing screen is reported rather than skipped silently; the engine's own
     * console output before the warning explains why it did not load.
     */
    public static Dialogs attach(PunishmentsPlugin plugin) throws LinkageError {
        // The engine may not have finished starting; failing here stops a Dialogs being built with
        // no engine.
        DialogEngineAPI engine = DialogEngine.api();
        if (engine == null) {
            throw new IllegalStateException("Dialog Engine is not ready");
        }
        // Install before checking ids, since the check reads the set this call loads.
        engine.installDrawn(plugin, Dialogs.NAMESPACE);
        // These five ids are the screens Dialogs opens; a new screen needs adding here to be
        // checked.
        for (String id : new String[]{"panel", "confirm", "history", "players", "warned"}) {
            if (!engine.ids().contains(Dialogs.NAMESPACE + ":" + id)) {
                plugin.getLogger().warning("Dialog Engine has no " + Dialogs.NAMESPACE
                    + ":" + id + "; the console above says why.");
            }
        }
        return new Dialogs(plugin, engine);
    }
}
