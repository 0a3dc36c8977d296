// Core replacement: static access to the running core, its version and its capabilities.
package Vystorm.vystorm_core;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public final class CoreApi {
    private static final List<String> CAPABILITIES = List.of(
            "area-flags", "placeholder-rankings", "panel-fallback-context", "player-picker", "panel-list-layout");

    /** The enabled core, or null. */
    static API running;

    private CoreApi() {}

    public static Optional<API> api() { return Optional.ofNullable(running); }

    /** Whether the core's version is the given dotted version or newer, compared number by number. */
    public static boolean atLeast(String version) {
        String[] have = System.getProperty("vystorm.core.version", running == null ? "0" : running.version).split("\\.");
        String[] want = version.split("\\.");
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            int diff = Integer.compare(part(have, i), part(want, i));
            if (diff != 0) return diff > 0;
        }
        return true;
    }

    private static int part(String[] parts, int i) {
        return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
    }

    public static boolean has(String capability) {
        return CAPABILITIES.contains(capability) && Arrays.stream(System.getProperty("vystorm.core.without", "").split(","))
                .map(String::trim).noneMatch(capability::equals);
    }
}
