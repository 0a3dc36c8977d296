// Core replacement: the registered area flags, and the console verb that sets their rules.
package Vystorm.vystorm_core.region;

import Vystorm.vystorm_core.lang.Lang;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public final class AreaFlags {
    private final Map<String, AreaFlag> flags = new LinkedHashMap<>();

    public AreaFlag register(Plugin plugin, String id, AreaFlag.Kind kind, String label, String description) {
        AreaFlag flag = new AreaFlag(id, kind, label, description);
        flags.put(id, flag);
        return flag;
    }

    /** Console verb: flag <id> <allow|deny|unset> [x1 z1 x2 z2]; a wrong line lists the flags. */
    public void verb(List<String> args) {
        CommandSender console = Bukkit.getConsoleSender();
        AreaFlag flag = args.size() == 2 || args.size() == 6 ? flags.get(args.get(0)) : null;
        if (flag == null || !List.of("allow", "deny", "unset").contains(args.get(1))) {
            console.sendMessage("Usage: flag <id> <allow|deny|unset> [x1 z1 x2 z2]");
            flags.values().forEach(f -> console.sendMessage("  " + f.id + " (" + f.kind + ") "
                    + Lang.text(console, f.label) + ": " + Lang.text(console, f.description)));
            return;
        }
        int[] box = null;
        String where = "the whole world";
        if (args.size() == 6) {
            int[] p = args.subList(2, 6).stream().mapToInt(Integer::parseInt).toArray();
            box = new int[] {Math.min(p[0], p[2]), Math.min(p[1], p[3]), Math.max(p[0], p[2]), Math.max(p[1], p[3])};
            where = "x " + box[0] + ".." + box[2] + ", z " + box[1] + ".." + box[3];
        }
        flag.rule(args.get(1).equals("unset") ? null : args.get(1).equals("allow"), box);
        console.sendMessage("flag " + flag.id + ": " + args.get(1) + " in " + where);
    }
}
