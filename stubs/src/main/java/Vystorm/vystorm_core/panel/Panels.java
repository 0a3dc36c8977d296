// Core replacement: one plug-in's view of the panel registry: register panels, open them.
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Panels {
    private final Gui gui;
    private final Plugin plugin;

    Panels(Gui gui, Plugin plugin) {
        this.gui = gui;
        this.plugin = plugin;
    }

    public void register(String id, PanelSpec spec) { gui.register(plugin, id, spec); }

    public PanelOpenResult open(Player player, String id, String arg) { return gui.open(player, id, arg); }
}
