// Stand-in of the Bukkit API (no registry serves it).
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
    Command getCommand(String label);
}
