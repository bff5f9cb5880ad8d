// Stand-in of the Bukkit API (no registry serves it): the handlers of one event class.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public class HandlerList {

    public record RegisteredListener(Listener listener, Plugin plugin, Method method,
                                     EventPriority priority, boolean ignoreCancelled) {}

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /** Kept in priority order; handlers of one priority keep the order they came in. */
    public void register(RegisteredListener listener) {
        handlers.add(listener);
        handlers.sort(Comparator.comparing(RegisteredListener::priority));
    }

    public List<RegisteredListener> getRegisteredListeners() {
        return handlers;
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList h : ALL) h.handlers.removeIf(r -> r.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : ALL) h.handlers.removeIf(r -> r.plugin() == plugin);
    }
}
