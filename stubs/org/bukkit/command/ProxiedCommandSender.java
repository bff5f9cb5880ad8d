// Stand-in of the Bukkit API (no registry serves it): a sender acting for another, as /execute makes.
package org.bukkit.command;

public interface ProxiedCommandSender extends CommandSender {
    CommandSender getCallee();
}
