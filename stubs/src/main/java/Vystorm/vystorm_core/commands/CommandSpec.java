// Core replacement: a command tree made a host command, with checks, usage lines and completion.
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class CommandSpec {
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private final List<Arg> args = new ArrayList<>();
    private final Map<String, CommandSpec> subs = new LinkedHashMap<>();
    private String permission;
    private boolean playerOnly;
    private BooleanSupplier visible = () -> true;
    private Consumer<Context> action;

    private CommandSpec(String name) { this.name = name; }

    public static Builder command(String name) { return new Builder(new CommandSpec(name)); }

    /** What an action and a suggestion see: the sender and the parsed arguments. */
    public static final class Context {
        private final CommandSender sender;
        private final Map<String, Object> values = new HashMap<>();
        private final Map<String, String> inputs = new HashMap<>();

        Context(CommandSender sender) { this.sender = sender; }

        public CommandSender sender() { return sender; }

        public Player player() { return (Player) sender; }

        /** The typed word, or null when an optional argument is absent. */
        public String input(String name) { return inputs.get(name); }

        public Object get(String name) { return values.get(name); }

        public Object getOr(String name, Object fallback) { return values.getOrDefault(name, fallback); }
    }

    public static final class Builder {
        private final CommandSpec node;

        private Builder(CommandSpec node) { this.node = node; }

        public Builder aliases(String... names) {
            node.aliases.addAll(List.of(names));
            return this;
        }

        public Builder permission(String permission) {
            node.permission = permission;
            return this;
        }

        public Builder playerOnly() {
            node.playerOnly = true;
            return this;
        }

        /** Hides the node from suggestions and usage lists while false; typed anyway it still runs. */
        public Builder visibleWhen(BooleanSupplier visible) {
            node.visible = visible;
            return this;
        }

        public Builder arg(Arg arg) {
            node.args.add(arg);
            return this;
        }

        public Builder executes(Consumer<Context> action) {
            node.action = action;
            return this;
        }

        public Builder sub(String name, Consumer<Builder> body) {
            Builder sub = command(name);
            body.accept(sub);
            node.subs.put(name.toLowerCase(Locale.ROOT), sub.node);
            return this;
        }

        public CommandSpec build() { return node; }
    }

    /** Registers the tree with the server's command map under its name and aliases. */
    public void register(Plugin plugin) {
        Command command = new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] words) {
                run(sender, label, words);
                return true;
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] words) {
                return complete(sender, words);
            }
        };
        command.setAliases(aliases);
        plugin.getServer().getCommandMap().register(plugin.getName().toLowerCase(Locale.ROOT), command);
    }

    private boolean permitted(CommandSender sender) { return permission == null || sender.hasPermission(permission); }

    private List<String> shownSubs(CommandSender sender) {
        return subs.entrySet().stream().filter(s -> s.getValue().visible.getAsBoolean() && s.getValue().permitted(sender))
                .map(Map.Entry::getKey).toList();
    }

    private void run(CommandSender sender, String label, String[] words) {
        CommandSpec node = this;
        String path = "/" + label;
        int i = 0;
        while (true) {
            if (!node.permitted(sender)) {
                sender.sendMessage("You do not have permission to use this command.");
                return;
            }
            if (node.playerOnly && !(sender instanceof Player)) {
                sender.sendMessage("Only players can use this command.");
                return;
            }
            CommandSpec sub = i < words.length ? node.subs.get(words[i].toLowerCase(Locale.ROOT)) : null;
            if (sub == null) break;
            node = sub;
            path += " " + sub.name;
            i++;
        }
        Context ctx = new Context(sender);
        if (node.action == null || words.length - i > node.args.size()) {
            usage(sender, path, node);
            return;
        }
        for (Arg arg : node.args) {
            if (i >= words.length) {
                if (arg.optional) continue;
                usage(sender, path, node);
                return;
            }
            try {
                ctx.values.put(arg.name, arg.parse(words[i]));
                ctx.inputs.put(arg.name, words[i++]);
            } catch (IllegalArgumentException bad) {
                sender.sendMessage(bad.getMessage());
                usage(sender, path, node);
                return;
            }
        }
        node.action.accept(ctx);
    }

    private static void usage(CommandSender sender, String path, CommandSpec node) {
        StringBuilder line = new StringBuilder("Usage: " + path);
        for (Arg arg : node.args) line.append(arg.optional ? " [" + arg.name + "]" : " <" + arg.name + ">");
        List<String> subs = node.shownSubs(sender);
        if (!subs.isEmpty()) line.append(node.action == null ? " <" : " [").append(String.join("|", subs)).append(node.action == null ? ">" : "]");
        sender.sendMessage(line.toString());
    }

    /** Visible sub names and the current argument's suggestions, filtered by the typed prefix. */
    private List<String> complete(CommandSender sender, String[] words) {
        CommandSpec node = this;
        int i = 0;
        while (i < words.length - 1 && node.subs.containsKey(words[i].toLowerCase(Locale.ROOT))) {
            node = node.subs.get(words[i++].toLowerCase(Locale.ROOT));
        }
        if (!visible.getAsBoolean() || !permitted(sender) || !node.visible.getAsBoolean() || !node.permitted(sender)) {
            return List.of();
        }
        String prefix = words[words.length - 1];
        int index = words.length - 1 - i;
        List<String> out = new ArrayList<>(index == 0 ? node.shownSubs(sender) : List.of());
        if (index < node.args.size()) out.addAll(node.args.get(index).suggest(new Context(sender), prefix));
        return out.stream().filter(s -> s.regionMatches(true, 0, prefix, 0, prefix.length())).toList();
    }
}
