// Core replacement: a plug-in's lang/en.yml messages with {name} placeholders, and lang refs per viewer.
package Vystorm.vystorm_core.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import standin.Console;

public final class Lang {
    private static final Map<String, Lang> BY_PLUGIN = new HashMap<>();
    private static final Pattern REF = Pattern.compile("\\{lang:([^:}]+):([^}]+)}");

    private final String plugin;
    private final YamlConfiguration messages;

    private Lang(String plugin, YamlConfiguration messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    /** Reads the plug-in's lang/en.yml (none gives no messages) and keeps it for ref resolution. */
    public static Lang register(Plugin plugin) {
        YamlConfiguration messages = new YamlConfiguration();
        try (InputStream in = plugin.getResource("lang/en.yml")) {
            if (in != null) messages = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Lang lang = new Lang(plugin.getName(), messages);
        BY_PLUGIN.put(plugin.getName(), lang);
        return lang;
    }

    /** The Lang a plug-in registered, or null. */
    public static Lang of(Plugin plugin) { return BY_PLUGIN.get(plugin.getName()); }

    /** A shown text: a Component as its plain text, anything else as a string with its refs resolved. */
    public static String text(CommandSender viewer, Object text) {
        if (text instanceof Component component) return Console.plain(component);
        return REF.matcher(String.valueOf(text)).replaceAll(ref -> {
            Lang lang = BY_PLUGIN.get(ref.group(1));
            String resolved = lang == null ? null : lang.plain(viewer, ref.group(2));
            return Matcher.quoteReplacement(resolved == null ? ref.group(2) : resolved);
        });
    }

    /** Sends a shown text; the console prints each of its lines. */
    public static void show(CommandSender viewer, Object text) { viewer.sendMessage(text(viewer, text)); }

    public String ref(String key) { return "{lang:" + plugin + ":" + key + "}"; }

    /** The filled message, or null for a key missing from lang/en.yml. */
    public String plain(CommandSender viewer, String key, Object... args) {
        Object value = messages.get(key);
        if (value == null || value instanceof ConfigurationSection) return null;
        String text = value instanceof List<?> list ? String.join("\n", list.stream().map(String::valueOf).toList())
                : String.valueOf(value);
        for (int i = 0; i + 1 < args.length; i += 2) {
            text = text.replace("{" + args[i] + "}", text(viewer, args[i + 1]));
        }
        return text;
    }

    /** Sends the filled message, or the key itself when it is missing. */
    public void send(CommandSender viewer, String key, Object... args) {
        String text = plain(viewer, key, args);
        show(viewer, text == null ? key : text);
    }

    public Component component(CommandSender viewer, String key, Object... args) {
        String text = plain(viewer, key, args);
        return Component.text(text == null ? key : text);
    }

    /** The message's lines (a list in lang/en.yml, or a text split at line breaks). */
    public List<Component> lines(CommandSender viewer, String key, Object... args) {
        String text = plain(viewer, key, args);
        return Arrays.stream((text == null ? key : text).split("\n")).map(line -> (Component) Component.text(line)).toList();
    }
}
