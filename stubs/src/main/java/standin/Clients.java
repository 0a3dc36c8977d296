// Stand-in server: which players joined with an old client that cannot be shown panels.
package standin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Clients {
    static final Set<UUID> OLD = new HashSet<>();

    private Clients() {}

    public static boolean old(Player player) { return OLD.contains(player.getUniqueId()); }
}
