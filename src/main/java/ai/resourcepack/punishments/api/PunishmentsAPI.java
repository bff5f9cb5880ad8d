package ai.resourcepack.punishments.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The public surface of Punishments. Reach it from your own plugin via
 * {@link Punishments#api()}.
 */
public interface PunishmentsAPI {

    /** The standing mute of an online player, or empty. */
    Optional<Punishment> mute(Player player);

    /** Whether the player has a standing mute. */
    default boolean isMuted(Player player) {
        // Reads the record the service already holds for the online player, with no storage query.
        return mute(player).isPresent();
    }

    /** {@link #mute(Player) mute} by account. */
    CompletableFuture<Optional<Punishment>> activeMute(UUID player);

    /** An unexpired ban (temporary or permanent) on the account. */
    CompletableFuture<Optional<Punishment>> activeBan(UUID player);

    /** The account's punishment log. */
    CompletableFuture<List<Punishment>> history(UUID player, int limit);

    /** The number of warnings on the account still inside the warning lifetime. */
    CompletableFuture<Integer> warnings(UUID player);

    /**
     * Issues a punishment through the service.
     *
     * @param actor   who to blame, or null for console
     * @param type    warn, mute, kick or ban
     * @param target  the player name
     * @param reason  the reason
     * @param length  0 for the default, negative for permanent
     * @param silent  skip the broadcast
     */
    void punish(CommandSender actor, Punishment.Type type, String target, String reason,
                long length, boolean silent);

    /**
     * Lifts a standing punishment. Kicks have nothing to lift.
     *
     * @param actor  who to blame, or null for console
     * @param type   the type to lift
     * @param target the player name
     */
    void revoke(CommandSender actor, Punishment.Type type, String target);
}
