// Stand-in of the Bukkit API (no registry serves it).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
