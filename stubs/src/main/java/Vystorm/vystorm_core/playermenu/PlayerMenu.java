// Core replacement: the player menu: entries shown and clicked with the verb playermenu.
package Vystorm.vystorm_core.playermenu;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class PlayerMenu {
    /** After a click: list the entries again, or close the menu. */
    public enum Result { REFRESH, CLOSE }

    private final List<PlayerMenuEntry> entries = new ArrayList<>();

    public void register(Plugin plugin, PlayerMenuEntry entry) {
        entries.add(entry);
        entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    /** Player verb: playermenu <target> [entry]. */
    public void verb(Player viewer, List<String> args) {
        Player target = args.isEmpty() ? null : Bukkit.getPlayerExact(args.get(0));
        if (target == null) {
            viewer.sendMessage("Usage: playermenu <online player> [entry]");
            return;
        }
        List<PlayerMenuEntry> shown = entries.stream().filter(e -> e.visible.test(viewer, target)).toList();
        if (args.size() == 1) {
            viewer.sendMessage("== " + target.getName() + " ==" + (shown.isEmpty() ? " (no entries)" : ""));
            for (PlayerMenuEntry entry : shown) {
                ItemMeta meta = entry.icon.apply(viewer, target).getItemMeta();
                viewer.sendMessage("[" + entry.id + "] " + Lang.text(viewer, meta.displayName()));
                meta.lore().forEach(line -> viewer.sendMessage("  " + Lang.text(viewer, line)));
            }
            return;
        }
        PlayerMenuEntry entry = shown.stream().filter(e -> e.id.equals(args.get(1))).findFirst().orElse(null);
        if (entry == null) {
            viewer.sendMessage("No such entry: " + args.get(1));
        } else if (entry.click.click(viewer, target, "left") == Result.REFRESH) {
            verb(viewer, args.subList(0, 1));
        } else {
            viewer.sendMessage("(player menu closed)");
        }
    }
}
