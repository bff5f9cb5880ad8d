package ai.resourcepack.punishments;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import ai.resourcepack.punishments.api.Punishments;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Runs the plug-in on the stand-in server, the test thread acting as the server thread. */
abstract class Harness {

    @TempDir
    Path folder;
    StandInServer server;

    /**
     * The plug-in's data folder sits under plugins/ in the server folder.
     */
    Path dataFolder() {
        return folder.resolve("plugins/Punishments");
    }

    /** Writes config.yml as the jar's copy changed by {@code edit}. */
    void configure(UnaryOperator<String> edit) throws IOException {
        String config;
        // Reads the copy bundled on the test class path; a missing resource leaves in null and
        // fails on read.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Files.createDirectories(dataFolder());
        // Written before start, or before a reload, which are the points where the file is read.
        Files.writeString(dataFolder().resolve("config.yml"), edit.apply(config));
    }

    StandInServer start() throws Exception {
        server = new StandInServer(folder.toFile(), System.out);
        server.start();
        return server;
    }

    /** Stops the server; no job may have shown a bare message path. */
    @AfterEach
    void stop() {
        if (server == null) return;
        server.stop();
        for (String l : server.output) {
            // Any line ending in a dotted key such as errors.something means a message path was
            // printed where its text belonged.
            assertFalse(l.matches(".*\\b(errors|done|types|broadcast|history|panel|confirm|players|target)\\.[a-z-]+"), l);
        }
    }

    /** Ticks the server until the condition holds. */
    void await(BooleanSupplier condition) {
        // Gives up after ten seconds and shows the whole console output.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out; console:\n" + String.join("\n", server.output));
            // Ticking runs scheduled tasks on this thread, which stands for the server thread.
            server.tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits for a console line holding the text, and returns it. */
    String line(String text) {
        await(() -> server.output.stream().anyMatch(l -> l.contains(text)));
        // Returns the first matching line, not the latest.
        return server.output.stream().filter(l -> l.contains(text)).findFirst().orElseThrow();
    }

    boolean printed(String text) {
        return server.output.stream().anyMatch(l -> l.contains(text));
    }

    StandInPlayer join(String name, String ip) {
        var joined = server.join(name, ip);
        // Logins finish through scheduled work, so the server is ticked until the future is done.
        await(joined::isDone);
        return joined.join();
    }

    /** Runs console lines, then lets the database work they started, and its replies, finish. */
    void console(String... lines) {
        for (String l : lines) server.console(l);
        settle();
    }

    void as(StandInPlayer p, String text) {
        server.say(p, text);
        settle();
    }

    /** Three rounds through the database thread, for work that chains a query to a query. */
    void settle() {
        for (int round = 0; round < 3; round++) {
            // A query on a random id touches no player. Once it completes, the work queued before
            // it on the database thread has run. The ticks then deliver replies scheduled back.
            var done = Punishments.api().warnings(UUID.randomUUID());
            await(done::isDone);
            for (int i = 0; i < 3; i++) server.tick();
        }
    }

    boolean told(StandInPlayer p, String text) {
        return p.messages.stream().anyMatch(m -> m.contains(text));
    }
}
