/*
 * Carries a proposed punishment before it is stored. Listeners may cancel it or replace the
 * reason. Actor, type, target name, length and the silent flag are fixed by the constructor. Only
 * the reason and the cancelled flag can change after construction.
 */
package ai.resourcepack.punishments.api.event;

import ai.resourcepack.punishments.api.Punishment;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a punishment is stored. Cancel to refuse it, or adjust the
 * reason.
 */
public final class PunishmentPreEvent extends Event implements Cancellable {

    /**
     * Bukkit reaches this shared list through the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final Punishment.Type type;
    private final String targetName;
    private final long length;
    private final boolean silent;
    private String reason;
    private boolean cancelled;

    public PunishmentPreEvent(CommandSender actor, Punishment.Type type, String targetName,
                              String reason, long length, boolean silent) {
        this.actor = actor;
        this.type = type;
        this.targetName = targetName;
        this.reason = reason;
        this.length = length;
        this.silent = silent;
    }

    public CommandSender getActor() { return actor; }
    public Punishment.Type getType() { return type; }
    public String getTargetName() { return targetName; }

    /**
     * The length is returned exactly as given to the constructor, with no interpretation here.
     */
    public long getLength() { return length; }

    public boolean isSilent() { return silent; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
