/*
 * Looks up message templates by path in a primary YAML, then in the defaults, then falls back to
 * the path itself. It substitutes {key} placeholders from a Vars builder and parses the result as
 * MiniMessage. tell and tellRaw put the "prefix" message in front before parsing, while component
 * and send do not. Vars built with text() escape their values, so player input renders as literal
 * text instead of tags.
 */
package ai.resourcepack.punishments.core;

import ai.resourcepack.punishments.api.Punishment;
import ai.resourcepack.punishments.core.platform.Platform;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Message lookup from a YAML file with fallback defaults, rendered as
 * MiniMessage.
 */
public final class Msg {

    /**
     * One shared parser, used both for escaping values in Vars.text and for deserializing every
     * rendered message.
     */
    public static final MiniMessage MM = MiniMessage.miniMessage();

    private final YamlConfiguration yml;
    private final YamlConfiguration defaults;

    public Msg(YamlConfiguration yml, YamlConfiguration defaults) {
        this.yml = yml;
        this.defaults = defaults;
    }

    /** Builder for placeholder substitution. text() escapes tags, raw() does not. */
    public static final class Vars {
        /**
         * Insertion order is replacement order, so a value added earlier that contains "{b}" is
         * rewritten by a later "b" entry: vars().raw("a","{b}").text("b","x") turns "{a}" into
         * "x".
         */
        public final Map<String, String> map = new LinkedHashMap<>();

        public Vars text(String key, Object value) {
            // A null value becomes an empty string, and escaping makes a value like "<red>"
            // display as those characters.
            map.put(key, MM.escapeTags(value == null ? "" : String.valueOf(value)));
            return this;
        }

        /** For values that are already MiniMessage (e.g. pre-styled blocks). */
        public Vars raw(String key, String value) {
            map.put(key, value == null ? "" : value);
            return this;
        }
    }

    public static Vars vars() {
        return new Vars();
    }

    public String raw(String path) {
        String v = yml.getString(path);
        if (v == null) v = defaults.getString(path);
        // Returning the path when both files lack the key makes a missing message show up as its
        // key text instead of failing.
        return v == null ? path : v;
    }

    /**
     * Uses plain string replacement with no regex, so placeholders with no matching entry stay as
     * literal "{name}", and a null vars returns the template unchanged.
     */
    public String fill(String template, Vars vars) {
        String out = template;
        if (vars != null) {
            for (Map.Entry<String, String> e : vars.map.entrySet()) {
                out = out.replace("{" + e.getKey() + "}", e.getValue());
            }
        }
        return out;
    }

    public Component component(String path, Vars vars) {
        return MM.deserialize(fill(raw(path), vars));
    }

    public void tell(CommandSender to, String path, Vars vars) {
        // The prefix is joined before parsing, so tags left open in the prefix also style the
        // message that follows.
        Platform.send(to, MM.deserialize(raw("prefix") + fill(raw(path), vars)));
    }

    /** Sends the prefix followed by an already-built MiniMessage line. */
    public void tellRaw(CommandSender to, String miniMessage) {
        Platform.send(to, MM.deserialize(raw("prefix") + miniMessage));
    }

    public void send(CommandSender to, String path, Vars vars) {
        Platform.send(to, component(path, vars));
    }

    /** Human-readable label for a punishment's kind. */
    public String type(Punishment p) {
        // Resolves to the key "types.<kind>", which falls back to that key string when neither
        // file defines it.
        return raw("types." + p.kind());
    }
}
