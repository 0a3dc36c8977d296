// Stand-in for the Bukkit API's CommandMap: commands by name and alias, dispatch and completion.
package org.bukkit.command;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CommandMap {
    private final Map<String, Command> commands = new LinkedHashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        // A later command with the same name replaces the earlier one and the result is always
        // true; Bukkit keeps the first and answers false.
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        commands.put(fallbackPrefix + ":" + command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        return true;
    }

    public Command getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.strip().split(" ", -1);
        Command command = getCommand(words[0]);
        if (command == null) {
            // The stub sends this message itself, where Bukkit's command map only returns false.
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Command names for a first word, else the command's own suggestions for its arguments. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        if (words.length == 1) {
            return commands.keySet().stream().filter(n -> !n.contains(":") && n.startsWith(words[0].toLowerCase(Locale.ROOT))).toList();
        }
        Command command = getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
