// Stand-in for the Bukkit API's Command: a typed command with aliases.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = List.of();

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = List.copyOf(aliases); return this; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /**
     * Empty here, unlike Bukkit, whose default suggests the names of online players that match the
     * last argument.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }
}
