/*
 * Publishes or withdraws the `containers` ranking in the `locks` namespace, depending on a switch.
 * `apply` only wires things up. The ranking callback calls the store supplier again on each query,
 * so it always ranks the current store. `top` makes one row per owner from `store.owners()`, sorts
 * the rows by count, highest first, with ties broken by lower-cased name, and cuts the list to
 * `n`.
 */
package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * The {@code containers} ranking in the {@code locks} namespace: owners ordered by how many
 * containers they have protected.
 */
final class LocksRankings {

    /** Ranking key. */
    static final String KEY = "containers";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private LocksRankings() {
    }

    /** Registers the ranking when {@code on}, otherwise removes it from the namespace. */
    static void apply(final Plugin plugin, final PlaceholderInterface registry, final boolean on,
                      final Supplier<LockStore> store, final Function<UUID, String> names,
                      final UnaryOperator<String> ref) {

        // Removal touches only a namespace that already exists and does nothing if it is absent.
        if (!on) {
            registry.namespace(LocksPlaceholders.NAMESPACE)
                    .ifPresent(ns -> ns.removeRanking(KEY));
            return;
        }

        // Registers through the same namespace id as `LocksPlaceholders`, so the ranking appears
        // next to those values.
        registry.register(plugin, LocksPlaceholders.NAMESPACE)
                .ranking(KEY,
                        RankingInfo.of(ref.apply("rankings.containers.label"),
                                ref.apply("rankings.containers.description")),
                        n -> top(store.get(), names, n));
    }

    static List<RankingSource.Row> top(final LockStore store, final Function<UUID, String> names,
                                       final int n) {
        // A null supplier result gives an empty ranking rather than an error.
        if (store == null) {
            // No store, no ranking.
            return List.of();
        }

        final List<RankingSource.Row> rows = new ArrayList<>();
        for (final Map.Entry<UUID, Integer> owner : store.owners().entrySet()) {
            final String name = names.apply(owner.getKey());
            // An owner without a known name gets an empty name instead of null, which the sort
            // below depends on.
            rows.add(new RankingSource.Row(owner.getKey(), name == null ? "" : name, owner.getValue()));
        }

        // Highest count first; names break ties so the order stays stable.
        rows.sort(Comparator.comparingDouble(RankingSource.Row::value).reversed()
                .thenComparing(r -> r.name().toLowerCase(Locale.ROOT)));

        // Example: 3 rows with n=2 returns a copy of the first two. When n is at least the size,
        // the sorted list itself is returned.
        return rows.size() > n ? List.copyOf(rows.subList(0, n)) : rows;
    }
}
