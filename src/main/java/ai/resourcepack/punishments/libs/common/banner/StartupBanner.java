package ai.resourcepack.punishments.libs.common.banner;

import ai.resourcepack.punishments.libs.common.update.UpdateCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** The few lines a plug-in writes to its log once it is enabled. */
public final class StartupBanner {

    private final Plugin plugin;
    /**
     * Kept in the order added and printed in that order.
     */
    private final List<String> oks = new ArrayList<>();
    private String name;
    private String addonOf;
    private String tagline;
    private String docs;
    private UpdateCheck updates;

    private StartupBanner(Plugin plugin) {
        this.plugin = plugin;
        // Defaults to the plug-in's own name until name() overrides it.
        this.name = plugin.getName();
    }

    public static StartupBanner begin(Plugin plugin) {
        return new StartupBanner(plugin);
    }

    public StartupBanner name(String name) { this.name = name; return this; }
    public StartupBanner addonOf(String addonOf) { this.addonOf = addonOf; return this; }
    public StartupBanner tagline(String tagline) { this.tagline = tagline; return this; }
    public StartupBanner docs(String docs) { this.docs = docs; return this; }
    public StartupBanner updates(UpdateCheck updates) { this.updates = updates; return this; }

    /**
     * Each entry is shown as "label: text" after an "ok" marker.
     */
    public StartupBanner ok(String label, String text) {
        oks.add(label + ": " + text);
        return this;
    }

    /**
     * The name and version line always prints. Every other line is skipped while its value is
     * null.
     */
    public void print() {
        Logger log = plugin.getLogger();
        log.info(name + " v" + plugin.getDescription().getVersion());
        if (tagline != null) log.info("  " + tagline);
        if (addonOf != null) log.info("  An add-on of " + addonOf);
        for (String ok : oks) log.info("  ok  " + ok);
        // Status is read at print time, so a check still in flight shows as "checking".
        if (updates != null) log.info("  Updates: " + updates.status());
        if (docs != null) log.info("  Docs: " + docs);
    }
}
