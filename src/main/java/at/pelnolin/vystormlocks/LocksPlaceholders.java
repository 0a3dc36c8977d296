/*
 * Registers three `locks` placeholders: the viewer's buddy count, the viewer's locked-container
 * count and a server-wide lock total. Each value checks its feature switch and reads the store on
 * every evaluation, so toggling a feature or replacing the store takes effect without registering
 * again. `Source` keeps this class tied only to the switches and the store, not to the plugin
 * class.
 */
package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;

import org.bukkit.plugin.Plugin;

/**
 * The {@code %locks_*%} placeholders. Each value reads empty while its feature is off.
 */
final class LocksPlaceholders {

    /** Placeholder namespace. */
    static final String NAMESPACE = "locks";

    private LocksPlaceholders() {
    }

    /** What the placeholders read: the feature switches and the lock store. */
    interface Source {
        boolean on(Feature feature);

        LockStore store();
    }

    /** Registers the namespace and its values. */
    static PlaceholderNamespace register(final PlaceholderInterface registry, final Plugin owner,
                                         final Source source,
                                         final java.util.function.UnaryOperator<String> describe) {

        // The namespace object is returned so the caller can keep it; `LocksRankings` registers
        // its ranking in the same namespace.
        final PlaceholderNamespace ns = registry.register(owner, NAMESPACE);

        // Number of buddies the viewer has.
        ns.value("buddies_count", describe.apply("placeholder.buddies_count"), viewer -> {
            // `store()` is only called when the feature is on; a null store also yields the empty
            // string.
            final LockStore store = source.on(Feature.BUDDIES) ? source.store() : null;
            return store == null ? "" : store.buddies(viewer.getUniqueId()).size();
        });

        // Containers the viewer has locked, cached for 20 ticks.
        ns.add(PlaceholderValue.viewer(NAMESPACE + "_count", viewer -> {
            final LockStore store = source.on(Feature.LOCKS) ? source.store() : null;
            return store == null ? "" : store.count(viewer.getUniqueId());
        }).cacheTicks(20).description(describe.apply("placeholder.locks_count")));

        // Containers locked on the whole server.
        ns.global(NAMESPACE + "_total", describe.apply("placeholder.locks_total"), () -> {
            // Read fresh on each request, with no caching.
            final LockStore store = source.on(Feature.LOCKS) ? source.store() : null;
            return store == null ? "" : store.size();
        });

        return ns;
    }
}
