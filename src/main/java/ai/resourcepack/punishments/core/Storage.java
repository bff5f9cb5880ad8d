/*
 * Holds one JDBC connection to SQLite or MySQL/MariaDB, chosen from configuration, and reads and
 * writes a players table and a punishments table whose names come from a sanitized prefix. open()
 * must run before the other methods: it loads the driver, connects, and creates the tables and
 * indexes. Every query goes through connection(), which reopens the link when it is missing or
 * closed, and for MySQL also when it is invalid. Players are upserted by seen() and looked up by
 * name or UUID. Punishments are written by insert(), rebuilt by row() and deactivated by revoke()
 * or revokeAll(). A punishment is in force when active=1 and expires is -1 or later than now.
 */
package ai.resourcepack.punishments.core;

import ai.resourcepack.punishments.api.Punishment;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/**
 * JDBC storage for players and punishments, backed by SQLite or MySQL/MariaDB.
 */
public final class Storage {

    private final boolean mysql;
    private final String url, user, password, players, punishments;
    /**
     * The single connection shared by all queries; connection() replaces it when needed.
     */
    private Connection connection;

    public record PlayerRecord(UUID uuid, String name, String ip, long firstSeen, long lastSeen) {}

    public Storage(ConfigurationSection cfg, File dataFolder) {
        String type = cfg.getString("type", "sqlite").toLowerCase(Locale.ROOT);
        mysql = type.equals("mysql") || type.equals("mariadb");
        // Every character other than a letter, digit or underscore is removed before the prefix is
        // concatenated into SQL, so "my-pre." becomes "mypre".
        String prefix = cfg.getString("table-prefix", "punishments_").replaceAll("[^A-Za-z0-9_]", "");
        players = prefix + "players";
        punishments = prefix + "punishments";

        if (mysql) {
            var m = cfg.getConfigurationSection("mysql");
            String host = m == null ? "localhost" : m.getString("host", "localhost");
            int port = m == null ? 3306 : m.getInt("port", 3306);
            String db = m == null ? "minecraft" : m.getString("database", "minecraft");
            String params = m == null ? "" : m.getString("params", "autoReconnect=true");
            // With a mysql section that sets only the host, the URL ends in
            // ":3306/minecraft?autoReconnect=true". Without any mysql section, params is empty and
            // no "?" is added.
            url = "jdbc:" + (type.equals("mariadb") ? "mariadb" : "mysql") + "://" + host + ":" + port + "/" + db
                    + (params.isEmpty() ? "" : "?" + params);
            user = m == null ? "root" : m.getString("username", "root");
            password = m == null ? "" : m.getString("password", "");
        } else {
            // The file name is resolved against the plugin data folder, and its absolute path goes
            // into the URL.
            var file = new File(dataFolder, cfg.getString("sqlite-file", "punishments.db"));
            url = "jdbc:sqlite:" + file.getAbsolutePath();
            // A null user selects the single-argument getConnection, which SQLite needs.
            user = null;
            password = null;
        }
    }

    public void open() throws SQLException {
        // Loading the class registers the driver with DriverManager. A missing class is ignored
        // here and shows up as a connection failure on the next line instead.
        try { Class.forName(mysql ? (url.startsWith("jdbc:mariadb:") ? "org.mariadb.jdbc.Driver" : "com.mysql.cj.jdbc.Driver") : "org.sqlite.JDBC"); }
        catch (ClassNotFoundException ignored) {}

        // Makes sure the field is set before the statements below use it directly.
        connection();
        try (var s = connection.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + players + " (" +
                    "uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(16) NOT NULL, name_lower VARCHAR(16) NOT NULL, " +
                    "ip VARCHAR(64), first_seen BIGINT NOT NULL, last_seen BIGINT NOT NULL)");
            // Only the auto-increment id syntax differs between the two dialects; all other
            // columns are identical.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + punishments + " (" +
                    (mysql ? "id BIGINT AUTO_INCREMENT PRIMARY KEY, " : "id INTEGER PRIMARY KEY AUTOINCREMENT, ") +
                    "type VARCHAR(8) NOT NULL, target VARCHAR(36) NOT NULL, target_name VARCHAR(16) NOT NULL, " +
                    "ip VARCHAR(64), reason TEXT NOT NULL, actor VARCHAR(36), actor_name VARCHAR(32) NOT NULL, " +
                    "created BIGINT NOT NULL, expires BIGINT NOT NULL, active INT NOT NULL, " +
                    "revoked_by VARCHAR(32), revoked_at BIGINT NOT NULL DEFAULT 0, " +
                    "silent INT NOT NULL DEFAULT 0, seen INT NOT NULL DEFAULT 1)");
            index(s, "idx_" + punishments + "_target", punishments, "target");
            index(s, "idx_" + punishments + "_ip", punishments, "ip");
            index(s, "idx_" + players + "_name", players, "name_lower");
            // Adds exempt to tables that lack it. Any SQLException is ignored, including the one
            // raised when the column already exists.
            try { s.executeUpdate("ALTER TABLE " + players + " ADD COLUMN exempt INT NOT NULL DEFAULT 0"); }
            catch (SQLException ignored) {} // column already exists
        }
    }

    /**
     * The MySQL branch uses no IF NOT EXISTS and ignores the error from an index that already
     * exists; on SQLite, any error is passed to the caller.
     */
    private void index(Statement s, String name, String table, String column) throws SQLException {
        if (mysql) {
            try { s.executeUpdate("CREATE INDEX " + name + " ON " + table + " (" + column + ")"); }
            catch (SQLException ignored) {}
        } else s.executeUpdate("CREATE INDEX IF NOT EXISTS " + name + " ON " + table + " (" + column + ")");
    }

    private Connection connection() throws SQLException {
        // isValid waits up to 2 seconds and is checked only for MySQL, while a SQLite connection
        // is reopened only when it is null or closed.
        if (connection == null || connection.isClosed() || (mysql && !connection.isValid(2)))
            connection = user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
        return connection;
    }

    public void close() {
        // Errors on close are ignored, and the field is not cleared, so a later connection() sees
        // isClosed() and reconnects.
        try { if (connection != null) connection.close(); } catch (SQLException ignored) {}
    }

    // ── Players ─────────────────────────────────────────────────────────────

    public void seen(UUID uuid, String name, String ip, long now) throws SQLException {
        // Both dialects upsert by uuid: a new row gets first_seen and last_seen set to now, while
        // an existing row updates name, ip and last_seen and keeps its first_seen.
        String sql = mysql
                ? "INSERT INTO " + players + " (uuid, name, name_lower, ip, first_seen, last_seen) VALUES (?,?,?,?,?,?) " +
                  "ON DUPLICATE KEY UPDATE name=VALUES(name), name_lower=VALUES(name_lower), ip=VALUES(ip), last_seen=VALUES(last_seen)"
                : "INSERT INTO " + players + " (uuid, name, name_lower, ip, first_seen, last_seen) VALUES (?,?,?,?,?,?) " +
                  "ON CONFLICT(uuid) DO UPDATE SET name=excluded.name, name_lower=excluded.name_lower, ip=excluded.ip, last_seen=excluded.last_seen";
        try (var ps = connection().prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            // The lower-cased copy backs the name index and the case-insensitive lookups in
            // player(String) and names().
            ps.setString(3, name.toLowerCase(Locale.ROOT));
            ps.setString(4, ip);
            ps.setLong(5, now);
            ps.setLong(6, now);
            ps.executeUpdate();
        }
    }

    public Optional<PlayerRecord> player(String name) throws SQLException {
        // Several UUIDs can share one name over time; the most recently seen one wins.
        try (var ps = connection().prepareStatement("SELECT * FROM " + players + " WHERE name_lower=? ORDER BY last_seen DESC LIMIT 1")) {
            ps.setString(1, name.toLowerCase(Locale.ROOT));
            try (var rs = ps.executeQuery()) { return rs.next() ? Optional.of(playerRow(rs)) : Optional.empty(); }
        }
    }

    public Optional<PlayerRecord> player(UUID uuid) throws SQLException {
        try (var ps = connection().prepareStatement("SELECT * FROM " + players + " WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            try (var rs = ps.executeQuery()) { return rs.next() ? Optional.of(playerRow(rs)) : Optional.empty(); }
        }
    }

    /** Sets the punishment exemption flag for a player. */
    public void exempt(UUID uuid, boolean exempt) throws SQLException {
        try (var ps = connection().prepareStatement("UPDATE " + players + " SET exempt=? WHERE uuid=?")) {
            ps.setInt(1, exempt ? 1 : 0); ps.setString(2, uuid.toString()); ps.executeUpdate();
        }
    }

    public boolean exempt(UUID uuid) throws SQLException {
        try (var ps = connection().prepareStatement("SELECT exempt FROM " + players + " WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            // An unknown player counts as not exempt.
            try (var rs = ps.executeQuery()) { return rs.next() && rs.getInt(1) != 0; }
        }
    }

    public List<String> names(String prefix, int limit) throws SQLException {
        List<String> out = new ArrayList<>();
        try (var ps = connection().prepareStatement("SELECT name FROM " + players +
                " WHERE name_lower LIKE ? ORDER BY last_seen DESC LIMIT ?")) {
            // '%' is removed from the input and one '%' is appended, so "Ste%" becomes "ste%" and
            // matches names that start with "ste".
            ps.setString(1, prefix.toLowerCase(Locale.ROOT).replace("%", "") + "%");
            ps.setInt(2, limit);
            try (var rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getString(1)); }
        }
        return out;
    }

    private static PlayerRecord playerRow(ResultSet rs) throws SQLException {
        return new PlayerRecord(UUID.fromString(rs.getString("uuid")), rs.getString("name"), rs.getString("ip"),
                rs.getLong("first_seen"), rs.getLong("last_seen"));
    }

    // ── Punishments ─────────────────────────────────────────────────────────

    public long insert(Punishment p) throws SQLException {
        try (var ps = connection().prepareStatement("INSERT INTO " + punishments +
                " (type, target, target_name, ip, reason, actor, actor_name, created, expires, active, " +
                "revoked_by, revoked_at, silent, seen) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            // row() rebuilds the type with valueOf(key.toUpperCase()), so reading a row back needs
            // each key, upper-cased, to equal its enum constant name.
            ps.setString(1, p.type().key());
            ps.setString(2, p.target().toString());
            ps.setString(3, p.targetName());
            ps.setString(4, p.ip());
            ps.setString(5, p.reason());
            ps.setString(6, p.actor() == null ? null : p.actor().toString());
            ps.setString(7, p.actorName());
            ps.setLong(8, p.created());
            ps.setLong(9, p.expires());
            ps.setInt(10, p.active() ? 1 : 0);
            // New rows always start unrevoked: no revoker and revoked_at 0.
            ps.setString(11, null);
            ps.setLong(12, 0);
            ps.setInt(13, p.silent() ? 1 : 0);
            ps.setInt(14, p.seen() ? 1 : 0);
            ps.executeUpdate();
            // Returns -1 if the driver reports no generated key.
            try (var keys = ps.getGeneratedKeys()) { return keys.next() ? keys.getLong(1) : -1; }
        }
    }

    public Optional<Punishment> get(long id) throws SQLException {
        try (var ps = connection().prepareStatement("SELECT * FROM " + punishments + " WHERE id=?")) {
            ps.setLong(1, id);
            try (var rs = ps.executeQuery()) { return rs.next() ? Optional.of(row(rs)) : Optional.empty(); }
        }
    }

    /** Newest active, unexpired punishment of the given type; bans also match by IP. */
    public Optional<Punishment> inForce(Punishment.Type type, UUID target, String ip, long now) throws SQLException {
        // IP matching applies only to bans with a non-empty IP; every other case matches by target
        // alone.
        boolean byIp = type == Punishment.Type.BAN && ip != null && !ip.isEmpty();
        // expires=-1 means no expiry. With now=1000, rows expiring at -1 or 2000 qualify, and a
        // row expiring at 500 does not.
        String sql = "SELECT * FROM " + punishments + " WHERE type=? AND active=1 AND (expires=-1 OR expires>?) AND " +
                (byIp ? "(target=? OR ip=?)" : "target=?") + " ORDER BY created DESC LIMIT 1";
        try (var ps = connection().prepareStatement(sql)) {
            ps.setString(1, type.key());
            ps.setLong(2, now);
            ps.setString(3, target.toString());
            // The fourth parameter is bound only when the SQL has an IP placeholder.
            if (byIp) ps.setString(4, ip);
            try (var rs = ps.executeQuery()) { return rs.next() ? Optional.of(row(rs)) : Optional.empty(); }
        }
    }

    public List<Punishment> history(UUID target, int limit) throws SQLException {
        List<Punishment> out = new ArrayList<>();
        try (var ps = connection().prepareStatement("SELECT * FROM " + punishments +
                " WHERE target=? ORDER BY created DESC LIMIT ?")) {
            ps.setString(1, target.toString());
            ps.setInt(2, limit);
            try (var rs = ps.executeQuery()) { while (rs.next()) out.add(row(rs)); }
        }
        return out;
    }

    /** Counts active warnings created at or after {@code since}. */
    public int warnings(UUID target, long since) throws SQLException {
        // The 'warn' literal must equal the key insert() stores for warnings. The expires column
        // is not checked, so only created and active limit the count.
        try (var ps = connection().prepareStatement("SELECT COUNT(*) FROM " + punishments +
                " WHERE target=? AND type='warn' AND active=1 AND created>=?")) {
            ps.setString(1, target.toString());
            ps.setLong(2, since);
            try (var rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        }
    }

    public int count(UUID target) throws SQLException {
        // Counts rows of every type, whether active or revoked.
        try (var ps = connection().prepareStatement("SELECT COUNT(*) FROM " + punishments + " WHERE target=?")) {
            ps.setString(1, target.toString());
            try (var rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        }
    }

    /** Active warnings not yet marked as seen, oldest first. */
    public List<Punishment> unseenWarnings(UUID target) throws SQLException {
        List<Punishment> out = new ArrayList<>();
        try (var ps = connection().prepareStatement("SELECT * FROM " + punishments +
                " WHERE target=? AND type='warn' AND active=1 AND seen=0 ORDER BY created ASC")) {
            ps.setString(1, target.toString());
            try (var rs = ps.executeQuery()) { while (rs.next()) out.add(row(rs)); }
        }
        return out;
    }

    public void markSeen(long id) throws SQLException {
        try (var ps = connection().prepareStatement("UPDATE " + punishments + " SET seen=1 WHERE id=?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
    }

    public boolean revoke(long id, String by, long now) throws SQLException {
        try (var ps = connection().prepareStatement(
                "UPDATE " + punishments + " SET active=0, revoked_by=?, revoked_at=? WHERE id=? AND active=1")) {
            ps.setString(1, by);
            ps.setLong(2, now);
            ps.setLong(3, id);
            return ps.executeUpdate() > 0;
        }
    }

    public int revokeAll(Punishment.Type type, UUID target, String by, long now) throws SQLException {
        try (var ps = connection().prepareStatement("UPDATE " + punishments +
                " SET active=0, revoked_by=?, revoked_at=? WHERE type=? AND target=? AND active=1 AND (expires=-1 OR expires>?)")) {
            ps.setString(1, by);
            ps.setLong(2, now);
            ps.setString(3, type.key());
            ps.setString(4, target.toString());
            ps.setLong(5, now);
            return ps.executeUpdate();
        }
    }

    /** The most recent active warning. */
    public Optional<Punishment> latestWarning(UUID target) throws SQLException {
        try (var ps = connection().prepareStatement("SELECT * FROM " + punishments +
                " WHERE target=? AND type='warn' AND active=1 ORDER BY created DESC LIMIT 1")) {
            ps.setString(1, target.toString());
            try (var rs = ps.executeQuery()) { return rs.next() ? Optional.of(row(rs)) : Optional.empty(); }
        }
    }

    private static Punishment row(ResultSet rs) throws SQLException {
        String actor = rs.getString("actor");
        // A null actor becomes a null UUID, and the integer flags are true only when they equal 1.
        return new Punishment(rs.getLong("id"), Punishment.Type.valueOf(rs.getString("type").toUpperCase(Locale.ROOT)),
                UUID.fromString(rs.getString("target")), rs.getString("target_name"), rs.getString("ip"),
                rs.getString("reason"), actor == null ? null : UUID.fromString(actor), rs.getString("actor_name"),
                rs.getLong("created"), rs.getLong("expires"), rs.getInt("active") == 1,
                rs.getString("revoked_by"), rs.getLong("revoked_at"), rs.getInt("silent") == 1, rs.getInt("seen") == 1);
    }
}
