// Core replacement: where the player picker leads back to: a panel opened on an argument.
package Vystorm.vystorm_core.picker;

import org.bukkit.plugin.Plugin;

public record PickReturn(Plugin plugin, String panelId, String arg) {
    public static PickReturn panel(Plugin plugin, String panelId, String arg) { return new PickReturn(plugin, panelId, arg); }
}
