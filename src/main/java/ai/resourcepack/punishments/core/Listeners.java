/*
 * Enforces stored punishments through Bukkit events. At pre-login the service's ban check can
 * refuse the connection with a ban screen. At join, players listed in the service's addressBanned
 * map are kicked unless exempt, and warnings are scheduled for delivery. Quitting clears that
 * player's entries in the service's mutes and addressBanned maps and in the dialogs. A muted
 * player's chat, configured commands, signs and books are cancelled with a mute message.
 */
package ai.resourcepack.punishments.core;

import ai.resourcepack.punishments.PunishmentsPlugin;
import ai.resourcepack.punishments.api.Punishment;
import ai.resourcepack.punishments.core.platform.Platform;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Event handlers that enforce punishments. */
public final class Listeners implements Listener {

    private final PunishmentsPlugin plugin;

    public Listeners(PunishmentsPlugin plugin) {
        this.plugin = plugin;
    }

    // --- joining -----------------------------------------------------------

    /** Refuses banned players at login with the ban screen. */
    @EventHandler(priority = EventPriority.LOW)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Logins already refused by an earlier handler are left as they are.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        String ip = event.getAddress() == null ? null : event.getAddress().getHostAddress();
        // A null result lets the login proceed. Otherwise the returned text is deserialized
        // through Msg.MM and converted to a legacy string for disallow.
        String screen = plugin.service().checkLogin(event.getUniqueId(), event.getName(), ip);
        if (screen != null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, Platform.legacy(Msg.MM.deserialize(screen)));
        }
    }

    /** Kicks a player whose address was found banned, unless they are exempt. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinBanned(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // remove reads the flag and clears it in one step, so it applies to a single join, and it
        // is cleared for exempt players as well.
        var ban = plugin.service().addressBanned.remove(p.getUniqueId());
        if (ban == null || p.hasPermission(plugin.settings().exemptPermission)) return;
        // At LOWEST priority this runs before the other join handler, and a kicked player gets no
        // join message.
        event.setJoinMessage(null);
        Platform.kick(p, plugin.service().banScreen(ban));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        plugin.service().rememberExempt(p);
        // Warnings are delivered 40 ticks after joining.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may leave during the delay, so nothing is delivered to an offline player.
            if (p.isOnline()) plugin.service().deliverWarnings(p);
        }, 40L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.service().rememberExempt(event.getPlayer());
        // Drops the per-player entries kept by the service so they do not outlive the session.
        plugin.service().mutes.remove(event.getPlayer().getUniqueId());
        plugin.service().addressBanned.remove(event.getPlayer().getUniqueId());
        if (plugin.dialogs() != null) plugin.dialogs().forget(event.getPlayer());
    }

    // --- chat policy -------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Punishment mute = plugin.service().muteOf(event.getPlayer().getUniqueId());
        if (mute == null) return;
        // Cancelling at LOWEST means later handlers that ignore cancelled events never see the
        // muted message.
        event.setCancelled(true);
        tellMuted(event.getPlayer(), mute);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Punishment mute = plugin.service().muteOf(event.getPlayer().getUniqueId());
        if (mute == null) return;
        // Takes the first word after the slash. For example, "/Essentials:MSG bob" gives label
        // "essentials:msg" and bare "msg".
        String label = event.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        int colon = label.indexOf(':');
        String bare = colon >= 0 ? label.substring(colon + 1) : label;
        Set<String> blocked = plugin.settings().blockedCommands;
        boolean block = blocked.contains(bare);
        if (!block) {
            // If the typed label is not listed, it is resolved through the command map, and it is
            // blocked when the resolved command's name or any of its aliases is listed.
            Command c = Platform.commandMap().getCommand(label);
            if (c != null) {
                block = blocked.contains(c.getName().toLowerCase(Locale.ROOT))
                        || c.getAliases().stream().anyMatch(a -> blocked.contains(a.toLowerCase(Locale.ROOT)));
            }
        }
        if (!block) return;
        event.setCancelled(true);
        tellMuted(event.getPlayer(), mute);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSign(SignChangeEvent event) {
        // Sign and book edits are checked only when the matching setting is on.
        if (!plugin.settings().blockSigns) return;
        Punishment mute = plugin.service().muteOf(event.getPlayer().getUniqueId());
        if (mute == null) return;
        event.setCancelled(true);
        tellMuted(event.getPlayer(), mute);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBook(PlayerEditBookEvent event) {
        if (!plugin.settings().blockBooks) return;
        Punishment mute = plugin.service().muteOf(event.getPlayer().getUniqueId());
        if (mute == null) return;
        event.setCancelled(true);
        tellMuted(event.getPlayer(), mute);
    }

    private void tellMuted(Player p, Punishment mute) {
        Msg.Vars v = plugin.service().vars(mute);
        // The message key depends on whether the mute is permanent, and the variables come from
        // the service.
        plugin.msg().send(p, mute.permanent() ? "muted-permanent" : "muted", v);
    }
}
