// Stand-in for the Bukkit API's Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Unlike Bukkit's Plugin, this one lacks saveConfig, getDescription, onEnable and the other
 * lifecycle methods.
 */
public interface Plugin {
    String getName();
    boolean isEnabled();
    Server getServer();
    Logger getLogger();
    File getDataFolder();
    FileConfiguration getConfig();
    InputStream getResource(String filename);
}
