// Stand-in for Bukkit's configuration API: a configuration in YAML, read and written by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    /** Block style with two-space indentation; an empty configuration is an empty text. */
    @Override public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setIndent(2);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String dump = new Yaml(options).dump(values());
        return dump.equals("{}\n") ? "" : dump;
    }

    /** The content is replaced only when the whole text parses; SnakeYAML's message names line and column. */
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions options = new LoaderOptions();
        options.setCodePointLimit(Integer.MAX_VALUE);
        Object input;
        try { input = new Yaml(options).load(contents); }
        catch (YAMLException e) { throw new InvalidConfigurationException(e.getMessage(), e); }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        fill(input == null ? Map.of() : (Map<?, ?>) input);
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.load(file); }
        catch (NoSuchFileException missing) { return config; }
        catch (IOException | InvalidConfigurationException e) { fail(file, e); }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) { fail(reader, e); }
        return config;
    }

    private static void fail(Object source, Exception e) {
        Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + source, e);
    }
}
