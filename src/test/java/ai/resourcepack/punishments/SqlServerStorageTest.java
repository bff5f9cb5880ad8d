/*
 * Runs the ban, warning, unban, re-enable and wrong-password scenarios against a live MySQL or
 * MariaDB server, once for each type in the value source. Each test first calls start(type, test,
 * edit). That call skips the test unless PUNISHMENTS_DB_HOST is set, drops the two tables under a
 * per-test prefix, points the configuration at the server and then starts the harness. The prefix
 * gives each test and type its own tables.
 */
package ai.resourcepack.punishments;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ai.resourcepack.punishments.api.Punishments;

import java.sql.DriverManager;
import java.util.function.UnaryOperator;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandInPlayer;

/** MySQL and MariaDB storage, against the server named by PUNISHMENTS_DB_* (see .ci/run). */
class SqlServerStorageTest extends Harness {

    /**
     * System.getenv gives null for an unset variable; only HOST is checked before use.
     */
    static String env(String name) {
        return System.getenv("PUNISHMENTS_DB_" + name);
    }

    /** Starts on a fresh set of tables named after the test and the type. */
    void start(String type, String test, UnaryOperator<String> edit) throws Exception {
        // A failed assumption marks the test skipped, not failed, so a run with no database server
        // still passes.
        assumeTrue(env("HOST") != null, "PUNISHMENTS_DB_HOST is not set: no MySQL/MariaDB server to test against");
        // Example: type mariadb and test ban give t_ban_mariadb_, so the tables are
        // t_ban_mariadb_players and t_ban_mariadb_punishments.
        String prefix = "t_" + test + "_" + type + "_";
        String url = "jdbc:mariadb://" + env("HOST") + ":" + env("PORT") + "/" + env("NAME");
        try (var c = DriverManager.getConnection(url, env("USER"), env("PASSWORD")); var s = c.createStatement()) {
            // Dropping first means counts such as warnings: 2 and history entries numbered #1
            // cannot pick up rows from an earlier run.
            s.executeUpdate("DROP TABLE IF EXISTS " + prefix + "players, " + prefix + "punishments");
        }
        // A replace whose text is absent leaves the configuration unchanged. The edit runs last,
        // so it sees the filled-in password and can swap it out.
        configure(c -> edit.apply(c.replace("type: sqlite", "type: " + type)
                .replace("table-prefix: punishments_", "table-prefix: " + prefix)
                .replace("host: localhost", "host: " + env("HOST"))
                .replace("port: 3306", "port: " + env("PORT"))
                .replace("database: minecraft", "database: " + env("NAME"))
                .replace("username: root", "username: " + env("USER"))
                .replace("password: ''", "password: '" + env("PASSWORD") + "'")));
        start();
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "mariadb"})
    void banIsStoredRefusesTheJoinAndShowsInHistory(String type) throws Exception {
        start(type, "ban", c -> c);
        assertTrue(Punishments.isEnabled());
        join("Bob", "203.0.113.7");
        console("ban Bob cheating");
        assertTrue(printed("[kick Bob]"));
        // A refused join gives null, and the refusal line must carry the ban reason.
        assertNull(join("Bob", "203.0.113.7"));
        assertTrue(line("[refused Bob]").contains("Reason: cheating"));
        console("history Bob");
        assertTrue(line("#1 Ban (permanent) cheating by Console").contains("active"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "mariadb"})
    void warningsAreCounted(String type) throws Exception {
        start(type, "warn", c -> c);
        StandInPlayer bob = join("Bob", "203.0.113.7");
        console("warn Bob spamming", "warn Bob spamming again");
        assertTrue(told(bob, "(warnings: 2)"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "mariadb"})
    void unbanLiftsTheBan(String type) throws Exception {
        start(type, "unban", c -> c);
        join("Bob", "203.0.113.7");
        console("ban Bob cheating", "unban Bob");
        assertNotNull(join("Bob", "203.0.113.7"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "mariadb"})
    void enablesAgainOnTheSameTables(String type) throws Exception {
        start(type, "again", c -> c);
        join("Bob", "203.0.113.7");
        console("warn Bob spamming");
        // The plain start() keeps the configuration and tables of the first start, so the warning
        // stored before the stop must be read back.
        server.stop();
        start();
        assertTrue(Punishments.isEnabled());
        console("history Bob");
        assertTrue(line("#1 Warning spamming by Console").contains("active"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "mariadb"})
    void wrongPasswordIsLoggedAndDisablesThePlugin(String type) throws Exception {
        // Because the edit runs after the password is filled in, it replaces the real password
        // with wrong.
        start(type, "password", c -> c.replace("password: '" + env("PASSWORD"), "password: 'wrong"));
        assertTrue(line("Could not open the punishment database").contains("Access denied"));
        assertFalse(server.getPluginManager().getPlugin("Punishments").isEnabled());
    }
}
