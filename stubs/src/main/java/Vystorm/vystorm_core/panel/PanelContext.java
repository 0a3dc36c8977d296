// Core replacement: what a render gets: viewer, argument, session map and the owner's texts.
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.lang.Lang;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PanelContext {
    private final Player player;
    private final String arg;
    private final Map<String, Object> session;
    private final Plugin plugin;

    PanelContext(Player player, String arg, Map<String, Object> session, Plugin plugin) {
        this.player = player;
        this.arg = arg;
        this.session = session;
        this.plugin = plugin;
    }

    public Player player() { return player; }

    public String arg() { return arg; }

    public Map<String, Object> session() { return session; }

    public Component component(String key, Object... args) { return Lang.of(plugin).component(player, key, args); }
}
