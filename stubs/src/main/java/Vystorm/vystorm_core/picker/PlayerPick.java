// Core replacement: a player picker: its title, which online players it offers and what a pick does.
package Vystorm.vystorm_core.picker;

import Vystorm.vystorm_core.panel.Result;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlayerPick {
    /** The players chosen in one pick. */
    public record Picks(List<PickedPlayer> chosen) {}

    private final Object title;
    private Object subtitle;
    private boolean includeSelf = true;
    private BiPredicate<Player, PickedPlayer> filter = (viewer, player) -> true;
    private BiFunction<Player, Picks, Result> onPick;

    private PlayerPick(Object title) { this.title = title; }

    public static PlayerPick builder(Object title) { return new PlayerPick(title); }

    public PlayerPick subtitle(Object subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public PlayerPick includeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
        return this;
    }

    public PlayerPick filter(BiPredicate<Player, PickedPlayer> filter) {
        this.filter = filter;
        return this;
    }

    /** One player per pick, which is what the pick verb takes. */
    public PlayerPick single() { return this; }

    public PlayerPick onPick(BiFunction<Player, Picks, Result> onPick) {
        this.onPick = onPick;
        return this;
    }

    public PlayerPick build() { return this; }

    public Object title() { return title; }

    public Object subtitle() { return subtitle; }

    /** The online players the viewer may pick now. */
    public List<PickedPlayer> candidates(Player viewer) {
        return Bukkit.getOnlinePlayers().stream().filter(p -> includeSelf || !p.equals(viewer))
                .map(p -> new PickedPlayer(p.getUniqueId(), p.getName())).filter(p -> filter.test(viewer, p)).toList();
    }

    public Result pick(Player viewer, List<PickedPlayer> chosen) { return onPick.apply(viewer, new Picks(chosen)); }
}
