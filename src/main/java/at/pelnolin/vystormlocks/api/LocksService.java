/*
 * Read-only queries for whether a Bukkit block is locked, and which player UUID owns it.
 */
package at.pelnolin.vystormlocks.api;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.block.Block;

public interface LocksService {
    boolean isLocked(Block block);
    Optional<UUID> owner(Block block);
}
