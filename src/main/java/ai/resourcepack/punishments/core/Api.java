/*
 * Maps the public API onto Service. The mute lookup calls service.muteOf synchronously, while the
 * other queries run storage calls through service.ask and return futures. Null inputs return
 * completed futures without touching storage. Punish and revoke pass validated arguments to the
 * service, using the console when no actor is given.
 */
package ai.resourcepack.punishments.core;

import ai.resourcepack.punishments.api.Punishment;
import ai.resourcepack.punishments.api.PunishmentsAPI;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Implementation of the public {@link PunishmentsAPI}. */
public final class Api implements PunishmentsAPI {

    private final Service service;

    public Api(Service service) {
        this.service = service;
    }

    @Override
    public Optional<Punishment> mute(Player player) {
        // Returns the value of muteOf directly, with no future. A null player or a null result
        // gives an empty Optional.
        return player == null ? Optional.empty() : Optional.ofNullable(service.muteOf(player.getUniqueId()));
    }

    @Override
    public CompletableFuture<Optional<Punishment>> activeMute(UUID player) {
        if (player == null) return CompletableFuture.completedFuture(Optional.empty());
        // The current time is read when the supplier runs, not when the method is called.
        return service.ask(() -> service.storage.inForce(Punishment.Type.MUTE, player, null, System.currentTimeMillis()));
    }

    @Override
    public CompletableFuture<Optional<Punishment>> activeBan(UUID player) {
        if (player == null) return CompletableFuture.completedFuture(Optional.empty());
        return service.ask(() -> service.storage.inForce(Punishment.Type.BAN, player, null, System.currentTimeMillis()));
    }

    @Override
    public CompletableFuture<List<Punishment>> history(UUID player, int limit) {
        if (player == null) return CompletableFuture.completedFuture(List.of());
        // Clamps the limit to 1 through 500. For example, 0 or -5 become 1, and 1000 becomes 500.
        int most = Math.max(1, Math.min(500, limit));
        // List.copyOf hands the caller an unmodifiable list.
        return service.ask(() -> List.copyOf(service.storage.history(player, most)));
    }

    @Override
    public CompletableFuture<Integer> warnings(UUID player) {
        if (player == null) return CompletableFuture.completedFuture(0);
        // The cutoff is now minus the lifetime. With a lifetime of 86400000 at time T, only
        // warnings after T-86400000 count. A lifetime of 0 or less passes 0, so every warning
        // counts.
        long lifetime = service.settings().warningLifetime;
        return service.ask(() -> service.storage.warnings(player,
                lifetime > 0 ? System.currentTimeMillis() - lifetime : 0L));
    }

    @Override
    public void punish(CommandSender actor, Punishment.Type type, String target, String reason,
                       long length, boolean silent) {
        // Invalid input is ignored silently, with no exception.
        if (type == null || target == null || target.isBlank()) return;
        CommandSender by = actor == null ? Bukkit.getConsoleSender() : actor;
        // 0 leaves the length to the service (null); any negative length
        // becomes the permanent sentinel.
        Long asked = length == 0 ? null : (length < 0 ? Durations.PERMANENT : length);
        service.punish(new Service.Request(by, type, target.trim(),
                asked, silent, false, reason, false));
    }

    @Override
    public void revoke(CommandSender actor, Punishment.Type type, String target) {
        // KICK returns early because a kick leaves nothing standing to lift.
        if (type == null || type == Punishment.Type.KICK || target == null || target.isBlank()) return;
        service.lift(actor == null ? Bukkit.getConsoleSender() : actor, type, target.trim());
    }
}
