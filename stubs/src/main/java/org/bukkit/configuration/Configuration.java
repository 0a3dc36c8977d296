// Stand-in for Bukkit's configuration API: a root section with an optional defaults configuration.
package org.bukkit.configuration;

public class Configuration extends ConfigurationSection {
    private Configuration defaults;

    public Configuration() { super(null, ""); }

    public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    public Configuration getDefaults() { return defaults; }
}
