// Stand-in of the Bukkit API (no registry serves it): a command that a plug-in registers.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;
    private String permission;
    private CommandMap commandMap;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public void setPermission(String permission) { this.permission = permission; }

    public boolean testPermissionSilent(CommandSender target) {
        // Bukkit splits the permission on ';' and accepts any node; this stub tests it whole.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        commandMap = map;
        return true;
    }

    /** Forgets the map; like the real API it leaves the map's entries to whoever holds them. */
    public boolean unregister(CommandMap map) {
        if (commandMap != map) return false;
        commandMap = null;
        return true;
    }
}
