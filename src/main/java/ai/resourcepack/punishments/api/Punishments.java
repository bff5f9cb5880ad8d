package ai.resourcepack.punishments.api;

/** Static entry point for {@link PunishmentsAPI}. */
public final class Punishments {

    /**
     * Volatile, so an instance set or cleared on the server thread is seen at once by other
     * threads calling api().
     */
    private static volatile PunishmentsAPI api;

    private Punishments() {}

    /**
     * The API instance. Throws if Punishments is not enabled, so depend on it
     * in your plugin.yml (or check {@link #isEnabled()} first).
     *
     * @return the live API
     */
    public static PunishmentsAPI api() {
        // Read once into a local, so a concurrent clear cannot slip between the null check and the
        // return.
        PunishmentsAPI current = api;
        if (current == null) {
            throw new IllegalStateException(
                    "Punishments is not enabled. Add depend: [Punishments] to your plugin.yml.");
        }
        return current;
    }

    /** Whether the API is available. */
    public static boolean isEnabled() {
        return api != null;
    }

    /**
     * Installs the API instance, or clears it with null. Called by
     * Punishments itself; never call this from another plugin.
     *
     * @param punishments the implementation to expose
     */
    public static void set(PunishmentsAPI punishments) {
        api = punishments;
    }
}
