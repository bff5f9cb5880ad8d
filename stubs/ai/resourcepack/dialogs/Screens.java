// Stand-in of the Dialog Engine's renderer (no registry serves it): loads the screens a plug-in
// ships as dialogs/<id>.json, fills their {slots} and shows them to the player as chat lines; the
// stand-in server's input and click verbs answer the open screen (see the README).
package ai.resourcepack.dialogs;

import ai.resourcepack.dialogs.api.DialogEngineAPI;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public final class Screens implements DialogEngineAPI {

    /** A body line or button with {@code each} repeats {@code <each>_count} times. */
    private record Line(String each, String text) { }
    private record Input(String key, String label, List<String> options) { }
    private record Button(String each, String label, String command) { }
    private record Screen(String title, List<Line> body, List<Input> inputs, List<Button> buttons) { }
    /** A player's open screen: its inputs' options and its buttons' filled commands. */
    private record Open(String id, Map<String, List<String>> inputs, List<String> commands) { }

    private static final Pattern SLOT = Pattern.compile("\\{([A-Za-z0-9_]+)}");

    private final Logger log;
    private final Map<String, Screen> screens = new ConcurrentHashMap<>();
    private final Map<UUID, Open> open = new ConcurrentHashMap<>();
    /** Choices last until the player's screen is closed, across the screens opened meanwhile. */
    private final Map<UUID, Map<String, String>> choices = new ConcurrentHashMap<>();

    public Screens(Logger log) {
        this.log = log;
    }

    @Override
    public void installDrawn(Plugin plugin, String namespace) {
        screens.keySet().removeIf(id -> id.startsWith(namespace + ":"));
        try {
            Path where = Path.of(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(where)) {
                load(where.resolve("dialogs"), namespace);
            } else {
                try (FileSystem jar = FileSystems.newFileSystem(where)) {
                    load(jar.getPath("dialogs"), namespace);
                }
            }
        } catch (Exception e) {
            log.warning("Could not list the screens of " + plugin.getName() + ": " + e);
        }
    }

    private void load(Path folder, String namespace) throws IOException {
        if (!Files.isDirectory(folder)) {
            log.warning("No screens for " + namespace + ": no folder " + folder.toUri());
            return;
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            files = list.filter(f -> f.getFileName().toString().endsWith(".json")).sorted().toList();
        }
        for (Path f : files) {
            String name = f.getFileName().toString();
            String id = namespace + ":" + name.substring(0, name.length() - ".json".length());
            try (Reader in = Files.newBufferedReader(f)) {
                screens.put(id, screen(new Yaml().load(in)));
            } catch (IOException | RuntimeException e) {
                log.warning("Could not read " + id + " (dialogs/" + name + "): " + e.getMessage());
            }
        }
        long n = screens.keySet().stream().filter(i -> i.startsWith(namespace + ":")).count();
        log.info("Installed " + n + " screens as " + namespace + ":*");
    }

    private static Screen screen(Object yml) {
        List<Line> body = new ArrayList<>();
        for (Object o : list(yml, "body")) {
            body.add(o instanceof String s ? new Line(null, s) : new Line(text(o, "each"), text(o, "text")));
        }
        List<Input> inputs = new ArrayList<>();
        for (Object o : list(yml, "inputs")) {
            inputs.add(new Input(text(o, "key"), text(o, "label"), list(o, "options").stream().map(String::valueOf).toList()));
        }
        List<Button> buttons = new ArrayList<>();
        for (Object o : list(yml, "buttons")) {
            buttons.add(new Button(optional(o, "each"), text(o, "label"), text(o, "command")));
        }
        return new Screen(text(yml, "title"), body, inputs, buttons);
    }

    private static String optional(Object map, String key) {
        return map instanceof Map<?, ?> m && m.get(key) == null ? null : text(map, key);
    }

    private static String text(Object map, String key) {
        if (map instanceof Map<?, ?> m && m.get(key) instanceof String s) return s;
        throw new IllegalArgumentException("\"" + key + "\" is missing or not text in " + map);
    }

    private static List<?> list(Object map, String key) {
        Object v = map instanceof Map<?, ?> m ? m.get(key) : null;
        if (v == null && map instanceof Map) return List.of();
        if (v instanceof List<?> l) return l;
        throw new IllegalArgumentException("\"" + key + "\" is not a list in " + map);
    }

    @Override
    public Set<String> ids() {
        return new TreeSet<>(screens.keySet());
    }

    @Override
    public boolean open(Player player, String id, Map<String, String> values) {
        Screen s = screens.get(id);
        if (s == null) return false;
        Map<String, String> chosen = choices.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());
        List<String> lines = new ArrayList<>();
        lines.add("== " + fill(s.title(), null, 0, values) + " ==");
        for (Line l : s.body()) {
            for (int n : rows(l.each(), values)) {
                String text = fill(l.text(), l.each(), n, values);
                if (!text.isBlank()) lines.add(text);
            }
        }
        Map<String, List<String>> inputs = new LinkedHashMap<>();
        for (Input in : s.inputs()) {
            inputs.put(in.key(), in.options());
            lines.add(fill(in.label(), null, 0, values) + " [" + in.key() + "]: " + String.join(" | ", in.options())
                    + " (chosen: " + chosen.getOrDefault(in.key(), "none") + ")");
        }
        List<String> commands = new ArrayList<>();
        for (Button b : s.buttons()) {
            for (int n : rows(b.each(), values)) {
                commands.add(fill(b.command(), b.each(), n, values));
                lines.add("[" + commands.size() + "] " + fill(b.label(), b.each(), n, values));
            }
        }
        open.put(player.getUniqueId(), new Open(id, inputs, commands));
        lines.forEach(player::sendMessage);
        return true;
    }

    /** Row numbers 1 to {@code <each>_count}, or a single row 0 for a line that does not repeat. */
    private static List<Integer> rows(String each, Map<String, String> values) {
        if (each == null) return List.of(0);
        int count = Integer.parseInt(values.getOrDefault(each + "_count", "0"));
        List<Integer> rows = new ArrayList<>();
        for (int n = 1; n <= count; n++) rows.add(n);
        return rows;
    }

    /** Row n reads {each_n} as {each_<n>}; each slot is filled once, so values are never read as slots. */
    private static String fill(String template, String each, int n, Map<String, String> values) {
        String t = each == null ? template
                : template.replaceAll("\\{" + Pattern.quote(each) + "_n(?=[}_])",
                        Matcher.quoteReplacement("{" + each + "_" + n));
        return SLOT.matcher(t).replaceAll(m -> Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group())));
    }

    @Override
    public void close(Player player) {
        open.remove(player.getUniqueId());
        choices.remove(player.getUniqueId());
    }

    @Override
    public Optional<String> setting(Player player, String key) {
        return Optional.ofNullable(choices.getOrDefault(player.getUniqueId(), Map.of()).get(key));
    }

    /** The input verb: chooses an option of an input of the player's open screen. */
    public void choose(Player player, String key, String value) {
        Open o = opened(player);
        List<String> options = o.inputs().get(key);
        if (options == null) throw new IllegalArgumentException(o.id() + " has no input " + key + ".");
        if (!options.contains(value)) {
            throw new IllegalArgumentException("\"" + value + "\" is not an option of " + key + ": " + String.join(", ", options) + ".");
        }
        choices.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>()).put(key, value);
    }

    /** The click verb: the filled command of button n of the player's open screen. */
    public String button(Player player, String n) {
        Open o = opened(player);
        int i = n.matches("\\d{1,4}") ? Integer.parseInt(n) : 0;
        if (i < 1 || i > o.commands().size()) throw new IllegalArgumentException(o.id() + " has no button " + n + ".");
        return o.commands().get(i - 1);
    }

    private Open opened(Player player) {
        Open o = open.get(player.getUniqueId());
        if (o == null) throw new IllegalArgumentException(player.getName() + " has no screen open.");
        return o;
    }
}
