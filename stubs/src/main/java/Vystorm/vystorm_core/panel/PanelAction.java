// Core replacement: what a control's handler gets: the player, refresh and closeAndThen.
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public final class PanelAction {
    private final Player player;
    boolean refresh;
    Consumer<Player> then;

    PanelAction(Player player) { this.player = player; }

    public Player player() { return player; }

    public void refresh() { refresh = true; }

    public void closeAndThen(Consumer<Player> next) { then = next; }
}
