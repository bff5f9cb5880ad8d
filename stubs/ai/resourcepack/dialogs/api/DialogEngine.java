// Stand-in of the Dialog Engine plug-in (no registry serves it).
package ai.resourcepack.dialogs.api;

public final class DialogEngine {

    private static volatile DialogEngineAPI api;

    private DialogEngine() {
    }

    /** The engine's API, or null while the engine is not ready. */
    public static DialogEngineAPI api() {
        return api;
    }
}
