/*
 * Checks plugin startup with the default SQLite storage: the banner and commands, a warning's
 * messages and history entry, and disabling when the database cannot open. It also covers the
 * update check. The update tests point UpdateCheck.URL_PROPERTY at a local HttpServer from
 * updateServer. They restore the property and stop that server in finally, so later tests see
 * neither.
 */
package ai.resourcepack.punishments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.punishments.api.Punishments;
import ai.resourcepack.punishments.libs.common.update.UpdateCheck;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StartupTest extends Harness {

    @Test
    void startsWithCommandsAndBanner() throws Exception {
        start();
        assertTrue(Punishments.isEnabled());
        assertTrue(printed("Punishments v1.0.0"));
        assertTrue(printed("Commands only"));
        // Both the namespaced label and the short hist label must resolve in the command map.
        assertTrue(server.getCommandMap().getCommand("punishments:warn") != null);
        assertTrue(server.getCommandMap().getCommand("hist") != null);
    }

    @Test
    void warnTellsAnnouncesAndStores() throws Exception {
        start();
        StandInPlayer bob = join("Bob", "203.0.113.7");
        StandInPlayer ann = join("Ann", "203.0.113.8");
        console("warn Bob spamming");
        assertTrue(told(bob, "You were warned by Console: spamming (warnings: 1)"));
        assertTrue(told(ann, "Console warned Bob: spamming"));
        console("history Bob");
        assertTrue(line("#1 Warning spamming by Console").contains("active"));
    }

    @Test
    void storageThatCannotOpenDisablesThePlugin() throws Exception {
        // The missing parent folder keeps the SQLite file from being created. The test expects a
        // SEVERE log line and a disabled plugin.
        configure(c -> c.replace("sqlite-file: punishments.db", "sqlite-file: no/such/folder/punishments.db"));
        start();
        assertTrue(line("Could not open the punishment database").startsWith("SEVERE"));
        assertFalse(server.getPluginManager().getPlugin("Punishments").isEnabled());
        // Once the plugin is disabled, Punishments.api() must throw rather than hand out an
        // instance.
        assertThrows(IllegalStateException.class, Punishments::api);
    }

    @Test
    void newerVersionIsLoggedAndToldToOpsWhoJoin() throws Exception {
        HttpServer http = updateServer(new AtomicInteger());
        String old = System.getProperty(UpdateCheck.URL_PROPERTY);
        // The URL uses the port the HttpServer actually bound, since it was created on port 0.
        System.setProperty(UpdateCheck.URL_PROPERTY, "http://127.0.0.1:" + http.getAddress().getPort() + "/update");
        try {
            start();
            line("Punishments 1.2.0 is out (you have 1.0.0)");
            // Ann is made op before she joins. She must be told of the update, while Bob's empty
            // message list shows that non-ops hear nothing.
            server.console("op Ann");
            StandInPlayer ann = join("Ann", "203.0.113.8");
            StandInPlayer bob = join("Bob", "203.0.113.7");
            assertTrue(told(ann, "Punishments 1.2.0 is out (you have 1.0.0)"));
            assertEquals(0, bob.messages.size());
        } finally {
            System.setProperty(UpdateCheck.URL_PROPERTY, old);
            http.stop(0);
        }
    }

    @Test
    void updateCheckOffAsksNothing() throws Exception {
        configure(c -> c.replace("update-check: true", "update-check: false"));
        AtomicInteger asked = new AtomicInteger();
        HttpServer http = updateServer(asked);
        String old = System.getProperty(UpdateCheck.URL_PROPERTY);
        System.setProperty(UpdateCheck.URL_PROPERTY, "http://127.0.0.1:" + http.getAddress().getPort() + "/update");
        try {
            start();
            assertTrue(printed("Updates: off"));
            // The pause gives a check that runs in the background time to reach the server;
            // without it, a late request would go unseen and the test would pass anyway.
            Thread.sleep(1000);
            assertEquals(0, asked.get());
        } finally {
            System.setProperty(UpdateCheck.URL_PROPERTY, old);
            http.stop(0);
        }
    }

    /** A local update endpoint that answers 1.2.0 for this resource and counts the requests. */
    private static HttpServer updateServer(AtomicInteger asked) throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 uses the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/update", exchange -> {
            asked.incrementAndGet();
            // Only the query resource=139570 gets 1.2.0; any other query gets 0, so a request for
            // the wrong resource reports no newer version.
            byte[] body = (exchange.getRequestURI().getQuery().equals("resource=139570") ? "1.2.0" : "0").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length before the body is written;
            // close then ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }
}
