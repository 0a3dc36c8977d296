// Stand-in for Bukkit's configuration API: a section of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Nested sections hold the levels of a path; a missing path falls back to the root's defaults. */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    ConfigurationSection(Configuration root, String path) {
        this.root = root == null ? (Configuration) this : root;
        this.path = path;
    }

    /** The keys at this level; nothing here asks for the deep ones. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    public Object get(String path) {
        Configuration defaults = root.getDefaults();
        return get(path, defaults == null ? null : defaults.get(child(path)));
    }

    private Object get(String path, Object def) {
        int dot = path.indexOf('.');
        Object value = dot < 0 ? map.get(path) : map.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1), null) : null;
        return value == null ? def : value;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean value ? value : def; }
    public int getInt(String path, int def) { return get(path, def) instanceof Number value ? value.intValue() : def; }
    public long getLong(String path) { return get(path) instanceof Number value ? value.longValue() : 0; }

    /** Strings, numbers and booleans of the list at the path, as text. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object item : list) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean) result.add(item.toString());
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object item : list) if (item instanceof Map<?, ?> entry) result.add(entry);
        return result;
    }

    /** Creates the sections on the way; a null value removes the path. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path); else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        ConfigurationSection section = map.get(head) instanceof ConfigurationSection s ? s : null;
        if (section == null) {
            if (value == null) return;
            map.put(head, section = new ConfigurationSection(root, child(head)));
        }
        section.set(path.substring(dot + 1), value);
    }

    private String child(String key) { return path.isEmpty() ? key : path + "." + key; }

    /** Replaces the content with parsed YAML, nested maps becoming sections. */
    protected void fill(Map<?, ?> input) {
        map.clear();
        input.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                ConfigurationSection section = new ConfigurationSection(root, child(key.toString()));
                section.fill(nested);
                map.put(key.toString(), section);
            } else if (value != null) {
                map.put(key.toString(), value);
            }
        });
    }

    /** The content as nested maps, for dumping. */
    protected Map<String, Object> values() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof ConfigurationSection section ? section.values() : value));
        return result;
    }
}
