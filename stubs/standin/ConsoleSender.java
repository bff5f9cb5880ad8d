// Stand-in of the Minecraft server's console: it has every permission node but those registered
// as FALSE, and prints what it is sent.
package standin;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

final class ConsoleSender implements ConsoleCommandSender {

    private final StandInServer server;

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print(StandInServer.plain(message));
    }

    @Override
    public boolean hasPermission(String node) {
        Permission p = server.getPluginManager().getPermission(node);
        // NOT_OP passes here; a server's console fails it.
        return p == null || p.getDefault() != PermissionDefault.FALSE;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
