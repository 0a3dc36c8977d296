// Core replacement: an area flag with console rules (world or x/z box, latest wins; none allows).
package Vystorm.vystorm_core.region;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class AreaFlag {
    /** Whom a flag concerns: players acting, or the world acting by itself. */
    public enum Kind { PLAYER, WORLD }

    /** allow null unsets; box null covers the world, else {minX, minZ, maxX, maxZ}. */
    private record Rule(Boolean allow, int[] box) {}

    final String id;
    final Kind kind;
    final String label, description;
    private final List<Rule> rules = new ArrayList<>();

    AreaFlag(String id, Kind kind, String label, String description) {
        this.id = id;
        this.kind = kind;
        this.label = label;
        this.description = description;
    }

    void rule(Boolean allow, int[] box) { rules.add(new Rule(allow, box)); }

    public boolean allowed(Location location) { return explicit(location).orElse(true); }

    /** Like allowed, and tells the player when it is denied. */
    public boolean allowedOrTell(Player player, Location location) {
        boolean allowed = allowed(location);
        if (!allowed) player.sendMessage("Not allowed here: " + Lang.text(player, label));
        return allowed;
    }

    /** The value set for this location, empty where no rule is set. */
    public Optional<Boolean> explicit(Location location) {
        int x = location.getBlockX(), z = location.getBlockZ();
        for (Rule rule : rules.reversed()) {
            int[] b = rule.box();
            if (b == null || x >= b[0] && z >= b[1] && x <= b[2] && z <= b[3]) return Optional.ofNullable(rule.allow());
        }
        return Optional.empty();
    }
}
