// Core replacement: placeholder namespaces and the placeholder and ranking verbs.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import Vystorm.vystorm_core.lang.Lang;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlaceholderInterface {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z0-9_]+)%");

    private final Map<String, PlaceholderNamespace> namespaces = new LinkedHashMap<>();

    /** The namespace with this id, made on first use. */
    public PlaceholderNamespace register(Plugin plugin, String id) {
        return namespaces.computeIfAbsent(id, PlaceholderNamespace::new);
    }

    public Optional<PlaceholderNamespace> namespace(String id) { return Optional.ofNullable(namespaces.get(id)); }

    /** Console verb: placeholder <player> <text>; unknown placeholders stay as they are. */
    public void placeholderVerb(List<String> args) {
        CommandSender console = Bukkit.getConsoleSender();
        Player player = args.isEmpty() ? null : Bukkit.getPlayerExact(args.get(0));
        if (player == null) {
            console.sendMessage("Usage: placeholder <online player> <text with %namespace_key%>");
            return;
        }
        String text = String.join(" ", args.subList(1, args.size()));
        console.sendMessage(PLACEHOLDER.matcher(text).replaceAll(found -> Matcher.quoteReplacement(
                value(player, found.group(1)).orElse(found.group()))));
    }

    private Optional<String> value(Player player, String name) {
        for (PlaceholderNamespace ns : namespaces.values()) {
            PlaceholderValue value = name.startsWith(ns.id + "_") ? ns.values.get(name.substring(ns.id.length() + 1)) : null;
            if (value != null) return Optional.of(String.valueOf(value.get(player)));
        }
        return Optional.empty();
    }

    /** Console verb: ranking <namespace> <key> <n>. */
    public void rankingVerb(List<String> args) {
        CommandSender console = Bukkit.getConsoleSender();
        if (args.size() != 3) {
            console.sendMessage("Usage: ranking <namespace> <key> <n>");
            return;
        }
        Map.Entry<RankingInfo, RankingSource> ranking = namespace(args.get(0)).map(ns -> ns.rankings.get(args.get(1))).orElse(null);
        if (ranking == null) {
            console.sendMessage("Ranking " + args.get(0) + " " + args.get(1) + " is not offered.");
            return;
        }
        Lang.show(console, Lang.text(console, ranking.getKey().label()) + ": " + Lang.text(console, ranking.getKey().description()));
        int place = 1;
        for (RankingSource.Row row : ranking.getValue().top(Integer.parseInt(args.get(2)))) {
            double v = row.value();
            console.sendMessage(place++ + ". " + row.name() + " " + (v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v)));
        }
    }
}
