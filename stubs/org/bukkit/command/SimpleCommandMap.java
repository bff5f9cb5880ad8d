// Stand-in of the Bukkit API (no registry serves it): the server's command map. Platform reaches
// knownCommands by reflection, as plug-ins do on real servers.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {

    protected final Map<String, Command> knownCommands = new HashMap<>();

    /** Enters prefix:name always, and the name and each alias where no other command holds them. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command);
        boolean got = knownCommands.putIfAbsent(name, command) == null;
        // Bukkit also enters prefix:alias for each alias; this stub enters the bare alias only.
        for (String alias : command.getAliases()) knownCommands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        command.register(this);
        return got;
    }

    @Override
    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (without its slash); false when no command has that label. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = getCommand(words[0]);
        if (command == null) return false;
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** Completions of a partly typed line: labels for the first word, else the command's own. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        if (words.length == 1) {
            List<String> labels = new ArrayList<>();
            knownCommands.forEach((label, c) -> {
                if (label.startsWith(words[0].toLowerCase(Locale.ROOT)) && c.testPermissionSilent(sender)) labels.add(label);
            });
            labels.sort(null);
            return labels;
        }
        Command command = getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
