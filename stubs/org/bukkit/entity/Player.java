// Stand-in of the Bukkit API (no registry serves it).
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {
    @Override String getName();
    InetSocketAddress getAddress();
    boolean canSee(Player other);
    void updateCommands();
    void kickPlayer(String message);
}
