/*
 * Defines the feature switches with their config paths and lang keys. Switches holds the set of
 * switches that are off, either read from config or built directly. Its on() applies the rule that
 * switching off LOCKS also disables everything except LOCKS itself and TUTORIAL.
 */
package at.pelnolin.vystormlocks;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Every toggleable switch. Each carries the config path persisting it, which
 * {@link Switches#read(ConfigurationSection)} reads. Turning off {@link #LOCKS} turns off
 * every switch except {@link #TUTORIAL}.
 */
enum Feature {
    LOCKS("locks.enabled"),
    AUTO_PROTECT("auto-protect"),
    MANUAL("manual-locks.enabled"),
    LISTED_ONLY("listed-only.enabled"),
    BUDDIES("chest-buddies"),
    PASSWORDS("passwords"),
    HOPPERS("hopper-protection"),
    EXPLOSIONS("explosion-protection"),
    PISTONS("piston-protection.enabled"),
    WITHERS("wither-protection.enabled"),
    FIRE("fire-protection.enabled"),
    RANKINGS("rankings.enabled"),
    TUTORIAL("tutorial.enabled");

    /** The config path of this switch. */
    final String path;

    Feature(String path) {
        this.path = path;
    }

    /** The lang key of this switch's description. */
    String description() {
        // For AUTO_PROTECT this yields switches.auto-protect.
        return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** The lang key of this switch's display label. */
    String label() {
        return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** A set of switches, stored as the entries that are off. */
    static final class Switches {
        private final Set<Feature> off = EnumSet.noneOf(Feature.class);

        /** Reads the switch section, anything unset default on. */
        static Switches read(ConfigurationSection switches) {
            Switches out = new Switches();
            // A missing section leaves every switch on.
            if (switches != null) {
                for (Feature feature : values()) {
                    // Only an explicit false turns a switch off; absent paths default to true.
                    if (!switches.getBoolean(feature.path, true)) {
                        out.off.add(feature);
                    }
                }
            }
            return out;
        }

        /** A set with only the named entries off. */
        static Switches without(Feature... entries) {
            Switches out = new Switches();
            out.off.addAll(List.of(entries));
            return out;
        }

        /** Whether the feature is on; all but LOCKS and TUTORIAL also need LOCKS on. */
        boolean on(Feature feature) {
            if (off.contains(feature)) {
                return false;
            }
            // Example: with LOCKS off, on(FIRE) is false even though FIRE is not in the off set,
            // while on(TUTORIAL) stays true.
            return feature == LOCKS || feature == TUTORIAL || !off.contains(LOCKS);
        }

        /** A copy of the off entries. */
        Set<Feature> off() {
            // A fresh set is returned each time, so callers cannot change this object's off
            // entries.
            return off.isEmpty() ? EnumSet.noneOf(Feature.class) : EnumSet.copyOf(off);
        }

        @Override
        public boolean equals(Object other) {
            // Two sets are equal when exactly the same entries are off.
            return other instanceof Switches s && s.off.equals(off);
        }

        @Override
        public int hashCode() {
            return off.hashCode();
        }
    }
}
