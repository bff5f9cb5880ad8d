// Stand-in of the Bukkit API (no registry serves it).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    Logger getLogger();
    File getDataFolder();
    Server getServer();
}
