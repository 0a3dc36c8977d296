// Core replacement: one entry of the menu shown when a player views another player.
package Vystorm.vystorm_core.playermenu;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PlayerMenuEntry {
    /** What a click on the entry does; click names the kind of click. */
    public interface Click { PlayerMenu.Result click(Player viewer, Player target, String click); }

    final String id;
    int priority;
    BiPredicate<Player, Player> visible = (viewer, target) -> true;
    BiFunction<Player, Player, ItemStack> icon;
    Click click;

    private PlayerMenuEntry(String id) { this.id = id; }

    public static PlayerMenuEntry builder(String id) { return new PlayerMenuEntry(id); }

    /** Entries are listed by priority, lowest first. */
    public PlayerMenuEntry priority(int priority) {
        this.priority = priority;
        return this;
    }

    public PlayerMenuEntry visibleWhen(BiPredicate<Player, Player> visible) {
        this.visible = visible;
        return this;
    }

    public PlayerMenuEntry icon(BiFunction<Player, Player, ItemStack> icon) {
        this.icon = icon;
        return this;
    }

    public PlayerMenuEntry onClick(Click click) {
        this.click = click;
        return this;
    }

    public PlayerMenuEntry build() { return this; }
}
