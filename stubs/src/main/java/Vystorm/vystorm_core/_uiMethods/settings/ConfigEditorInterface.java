// Core replacement: the settings editor: config files, declared switches and the config verb.
package Vystorm.vystorm_core._uiMethods.settings;

import Vystorm.vystorm_core.lang.Lang;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class ConfigEditorInterface {
    private record Switch(String path, String label, String description) {}

    private record Editable(Plugin plugin, String file, Runnable reload, List<Switch> switches) {}

    private final Map<String, Editable> editables = new HashMap<>();

    public void register(Plugin plugin, String file, Runnable reload) {
        editables.put(plugin.getName().toLowerCase(Locale.ROOT), new Editable(plugin, file, reload, new ArrayList<>()));
    }

    public void feature(Plugin plugin, String path, String label, String description) {
        editables.get(plugin.getName().toLowerCase(Locale.ROOT)).switches().add(new Switch(path, label, description));
    }

    /** Console verb: config <plugin> [<path> <value>]. */
    public void verb(List<String> args) {
        CommandSender console = Bukkit.getConsoleSender();
        Editable editable = args.isEmpty() ? null : editables.get(args.get(0).toLowerCase(Locale.ROOT));
        if (editable == null || args.size() == 2) {
            console.sendMessage("Usage: config <plugin> [<path> <value>]");
            return;
        }
        File file = new File(editable.plugin().getDataFolder(), editable.file());
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // A file broken by hand is still reloaded, so the plug-in answers it as at any reload.
            console.sendMessage(editable.file() + " cannot be read: " + e.getMessage());
            editable.reload().run();
            return;
        }
        if (args.size() == 1) {
            for (Switch s : editable.switches()) {
                Object value = yaml.get(s.path());
                console.sendMessage(s.path() + " = " + (value == null ? "(unset)" : value) + "  " + Lang.text(console, s.label())
                        + ": " + Lang.text(console, s.description()));
            }
            return;
        }
        String text = String.join(" ", args.subList(2, args.size()));
        yaml.set(args.get(1), parse(text));
        try {
            yaml.save(file);
        } catch (IOException e) {
            console.sendMessage(editable.file() + " cannot be written: " + e.getMessage());
            return;
        }
        console.sendMessage(editable.plugin().getName() + " " + editable.file() + ": " + args.get(1) + " = " + text);
        editable.reload().run();
    }

    private static Object parse(String text) {
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException notNumber) {
            return text;
        }
    }
}
