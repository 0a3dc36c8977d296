/*
 * Throttles repeated denial messages per player: show returns false when the same message with the
 * same owner was already shown under the same key within the last two seconds.
 */
package at.pelnolin.vystormlocks;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Each player's most recent denial per key. */
final class DenialMessages {
    private record Denial(String message, UUID owner, long when) {}

    private final Map<UUID, Map<String, Denial>> last = new HashMap<>();

    /** True when the identical denial was not already seen within two seconds for this key. */
    boolean show(UUID player, String key, String message, UUID owner) {
        long now = System.nanoTime();
        Map<String, Denial> recent = last.computeIfAbsent(player, ignored -> new HashMap<>());
        // Expired entries are pruned for all of this player's keys on every call, which keeps the
        // map small; after two seconds the same denial is shown again.
        recent.values().removeIf(denial -> now - denial.when() >= 2_000_000_000L);
        Denial previous = recent.get(key);
        if (previous != null && Objects.equals(previous.owner(), owner) && previous.message().equals(message)) {
            return false;
        }
        recent.put(key, new Denial(message, owner, now));
        return true;
    }

    void forget(UUID player) {
        last.remove(player);
    }
}
