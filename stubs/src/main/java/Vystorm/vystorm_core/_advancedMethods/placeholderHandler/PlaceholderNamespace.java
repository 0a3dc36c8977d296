// Core replacement: a namespace's placeholders (%<namespace>_<key>%) and rankings.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

public final class PlaceholderNamespace {
    final String id;
    final Map<String, PlaceholderValue> values = new LinkedHashMap<>();
    final Map<String, Map.Entry<RankingInfo, RankingSource>> rankings = new HashMap<>();

    PlaceholderNamespace(String id) { this.id = id; }

    public void value(String key, String description, Function<Player, Object> value) {
        add(PlaceholderValue.viewer(key, value).description(description));
    }

    public void add(PlaceholderValue value) { values.put(value.key, value); }

    /** A value that is the same for every viewer. */
    public void global(String key, String description, Supplier<Object> value) {
        add(PlaceholderValue.viewer(key, viewer -> value.get()).description(description));
    }

    public void ranking(String key, RankingInfo info, RankingSource source) { rankings.put(key, Map.entry(info, source)); }

    public void removeRanking(String key) { rankings.remove(key); }
}
