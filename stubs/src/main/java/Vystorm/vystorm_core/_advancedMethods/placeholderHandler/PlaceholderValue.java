// Core replacement: a placeholder value computed per viewer, cached for some ticks.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlaceholderValue {
    final String key;
    private final Function<Player, Object> value;
    private int cacheTicks;
    /** Per viewer: the tick a value was computed and the value. */
    private final Map<UUID, Map.Entry<Long, Object>> cache = new HashMap<>();

    private PlaceholderValue(String key, Function<Player, Object> value) {
        this.key = key;
        this.value = value;
    }

    public static PlaceholderValue viewer(String key, Function<Player, Object> value) { return new PlaceholderValue(key, value); }

    public PlaceholderValue cacheTicks(int ticks) {
        cacheTicks = ticks;
        return this;
    }

    /** Descriptions are for placeholder lists, which the stand-in server does not show. */
    public PlaceholderValue description(String description) { return this; }

    Object get(Player viewer) {
        long now = Bukkit.getScheduler().currentTick();
        Map.Entry<Long, Object> cached = cache.get(viewer.getUniqueId());
        if (cached != null && now < cached.getKey() + cacheTicks) return cached.getValue();
        Object computed = value.apply(viewer);
        cache.put(viewer.getUniqueId(), Map.entry(now, computed));
        return computed;
    }
}
