package ai.resourcepack.punishments.api.event;

import ai.resourcepack.punishments.api.Punishment;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired for a punishment that has been issued. Read-only. For logging and
 * relaying from your own plugin.
 */
public final class PunishmentEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList, so the same HandlerList is
     * returned by both methods.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Taken as given; the event makes no copy, and the record is immutable.
     */
    private final Punishment punishment;
    /**
     * Carries the issuing sender as given; from the API, a null actor has already been replaced by
     * the console.
     */
    private final CommandSender actor;

    public PunishmentEvent(Punishment punishment, CommandSender actor) {
        this.punishment = punishment;
        this.actor = actor;
    }

    /** The record. */
    public Punishment getPunishment() { return punishment; }

    /** Who issued it. */
    public CommandSender getActor() { return actor; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
