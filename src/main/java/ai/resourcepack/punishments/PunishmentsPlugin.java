/*
 * Runs the plugin's lifecycle. onLoad may start an early update check. onEnable then writes the
 * default files, loads settings and messages, and opens storage, stopping there if storage fails.
 * After that it builds the service, publishes the API, registers commands and listeners, attaches
 * the panel when the dialog plugin is usable, and finally starts update checks and prints the
 * banner. onDisable undoes these steps, skipping any that never ran. Other classes receive this
 * plugin and read the shared state through its accessors.
 */
package ai.resourcepack.punishments;

import ai.resourcepack.punishments.api.Punishments;
import ai.resourcepack.punishments.core.Api;
import ai.resourcepack.punishments.core.Commands;
import ai.resourcepack.punishments.core.Listeners;
import ai.resourcepack.punishments.core.Msg;
import ai.resourcepack.punishments.core.Service;
import ai.resourcepack.punishments.core.Settings;
import ai.resourcepack.punishments.core.Storage;
import ai.resourcepack.punishments.core.dialog.DialogHook;
import ai.resourcepack.punishments.core.dialog.Dialogs;
import ai.resourcepack.punishments.libs.common.banner.StartupBanner;
import ai.resourcepack.punishments.libs.common.update.UpdateCheck;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class PunishmentsPlugin extends JavaPlugin {

    /**
     * settings and msg are replaced on each loadFiles call. service and commands stay null if
     * storage fails to open, and dialogs also stays null whenever the panel is unavailable.
     */
    private Settings settings;
    private Msg msg;
    private Service service;
    private Commands commands;
    private Dialogs dialogs;
    private UpdateCheck updates;

    /**
     * Passed as the resource id to both update-check calls.
     */
    static final int SPIGOT_RESOURCE = 139570;
    /**
     * Used only in the warning text shown when the panel cannot attach.
     */
    static final String DIALOG_ENGINE_MIN = "0.4.1";

    @Override
    public void onLoad() {
        // Runs during onLoad, before onEnable, so the update check can begin before the plugin is
        // enabled; not at all when update-check is off.
        if (getConfig().getBoolean("update-check", true)) UpdateCheck.early(this, SPIGOT_RESOURCE);
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Stops a checker left on this instance by an earlier enable, so two never run at once.
        if (updates != null) updates.stop();
        // The player callback reads the msg field only when a notice is sent, so it works even
        // though loadFiles sets msg later. enabledWhen re-reads the config on each check, so a
        // reload can turn checks on or off.
        updates = UpdateCheck.spigot(this, SPIGOT_RESOURCE)
                .name("Punishments")
                .permission("punishments.update")
                .enabledWhen(() -> getConfig().getBoolean("update-check", true))
                .player((player, update) -> msg.tellRaw(player,
                        "Punishments <white>" + update.latest() + "</white> is out (you have "
                                + update.running() + "). <u><click:open_url:'" + update.url()
                                + "'><hover:show_text:'" + update.url() + "'>Update</hover></click></u> "
                                + "<dark_gray>·</dark_gray> <#8c9eff><u><click:open_url:'"
                                + "https://vendor.example/discord"
                                + "'><hover:show_text:'https://vendor.example/discord"
                                + "'>Discord</hover></click></u></#8c9eff>"));

        StartupBanner banner = StartupBanner.begin(this)
                .name("Punishments")
                .addonOf("Dialog Engine")
                .tagline("Warn, mute, kick and ban from a panel.")
                .docs("https://vendor.example/docs/punishments");
        if (updates != null) banner.updates(updates);

        // With replace set to false an existing file is kept, and checking first avoids calling
        // saveResource on a copy the user may have edited.
        if (!new File(getDataFolder(), "messages.yml").exists()) {
            saveResource("messages.yml", false);
        }
        // Must run before Storage is built, because it calls reloadConfig and the storage section
        // is read from that fresh config.
        loadFiles();

        // The database opens before anything else can punish; if it fails,
        // the plugin disables itself here.
        Storage storage = new Storage(
                getConfig().getConfigurationSection("storage") != null
                        ? getConfig().getConfigurationSection("storage") : new YamlConfiguration(),
                getDataFolder());
        try {
            // The storage section falls back to an empty configuration, so Storage always gets a
            // non-null section. Opening it is the only step here whose failure aborts enable.
            storage.open();
        } catch (Exception e) {
            // When there is a cause, its message is appended in parentheses, as in "X (Y)".
            getLogger().severe("Could not open the punishment database: " + e.getMessage()
                    + (e.getCause() != null ? " (" + e.getCause().getMessage() + ")" : ""));
            getLogger().severe("Punishments is disabled. Fix storage: in config.yml and restart.");
            getServer().getPluginManager().disablePlugin(this);
            // Returning leaves service, commands and dialogs null, and the null checks in
            // onDisable (triggered by disablePlugin) depend on that.
            return;
        }

        service = new Service(this, storage);
        // The API is published only once the service exists. onDisable sets it back to null, so
        // Punishments.api() throws again.
        Punishments.set(new Api(service));

        commands = new Commands(this);
        // reloadEverything calls register again.
        commands.register();
        getServer().getPluginManager().registerEvents(new Listeners(this), this);

        Plugin engine = getServer().getPluginManager().getPlugin("DialogEngine");
        // The dialog plugin must be both installed and enabled, or the panel is reported as
        // commands only.
        if (engine != null && engine.isEnabled()) {
            // Catching LinkageError also covers the dialog plugin's classes being missing or
            // incompatible when they are first linked.
            try {
                dialogs = DialogHook.attach(this);
                banner.ok("Panel", "/punish opens it");
            } catch (LinkageError | RuntimeException e) {
                // Dialog Engine present but unusable: the panel stays off
                // and the player goes through the commands.
                getLogger().warning("Dialog Engine is installed but could not be used (" + e
                        + "); commands only. The panel needs Dialog Engine "
                        + DIALOG_ENGINE_MIN + " or newer.");
                dialogs = null;
            }
        } else {
            banner.ok("Panel", "Commands only. Install Dialog Engine for the panel");
        }

        // Update checks start only after every other part is set up, just before the banner
        // prints.
        if (updates != null) updates.start();
        banner.print();
    }

    @Override
    public void onDisable() {
        if (updates != null) updates.stop();
        if (commands != null) commands.unregister();
        Punishments.set(null);
        if (service != null) service.shutdown();
    }

    /**
     * Each limit permission and the exempt permission is registered with default FALSE, so
     * operators do not get them implicitly. Messages come from the data-folder file, with the copy
     * bundled in the jar serving as defaults.
     */
    private void loadFiles() {
        reloadConfig();
        settings = new Settings(getConfig());

        PluginManager pm = getServer().getPluginManager();
        List<String> offByDefault = new ArrayList<>();
        for (Settings.Limit l : settings.limits) offByDefault.add(l.permission());
        offByDefault.add(settings.exemptPermission);
        for (String node : offByDefault) {
            // PluginManager.addPermission throws for a name that is already registered. This check
            // lets loadFiles run again on reload and tolerates the same node appearing twice in
            // the list.
            if (pm.getPermission(node) == null) {
                pm.addPermission(new Permission(node, PermissionDefault.FALSE));
            }
        }

        YamlConfiguration defaults = new YamlConfiguration();
        InputStream in = getResource("messages.yml");
        // If the jar has no bundled messages.yml, the defaults stay an empty configuration.
        if (in != null) {
            defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        msg = new Msg(YamlConfiguration.loadConfiguration(
                new File(getDataFolder(), "messages.yml")), defaults);
    }

    /** Full reload: config, messages and command tree. */
    public void reloadEverything() {
        // Needs commands to be set, so onEnable must have completed.
        loadFiles();
        commands.register();
    }

    /**
     * Reloading swaps in new Settings and Msg objects, so callers holding the old ones keep the
     * old values.
     */
    public Settings settings() { return settings; }
    public Msg msg() { return msg; }
    public Service service() { return service; }
    public Dialogs dialogs() { return dialogs; }
}
