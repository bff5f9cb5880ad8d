/*
 * Carries the type, account, name and actor of a lifted punishment. All four are fixed at
 * construction, and there are no setters and no cancel state.
 */
package ai.resourcepack.punishments.api.event;

import ai.resourcepack.punishments.api.Punishment;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a standing punishment is lifted. Read-only. */
public final class PunishmentRevokeEvent extends Event {

    /**
     * Bukkit reaches this static list through getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Punishment.Type type;
    /**
     * The account id travels alongside the display name in targetName.
     */
    private final UUID target;
    private final String targetName;
    private final CommandSender actor;

    public PunishmentRevokeEvent(Punishment.Type type, UUID target, String targetName,
                                 CommandSender actor) {
        this.type = type;
        this.target = target;
        this.targetName = targetName;
        this.actor = actor;
    }

    public Punishment.Type getType() { return type; }
    public UUID getTarget() { return target; }
    public String getTargetName() { return targetName; }
    public CommandSender getActor() { return actor; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
