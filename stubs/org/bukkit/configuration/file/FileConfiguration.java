// Stand-in of the Bukkit API (no registry serves it): a configuration kept in a file.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {

    /** Values this file lacks are read from the defaults (the jar's copy, for a plug-in's config). */
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }
}
