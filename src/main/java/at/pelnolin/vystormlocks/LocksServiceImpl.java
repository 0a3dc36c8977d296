/*
 * Answers lock queries for a block by delegating to the plugin's lockOf lookup: a block counts as
 * locked whenever that lookup yields an entry, and the owner is read from the entry's Lock value.
 */
package at.pelnolin.vystormlocks;

import at.pelnolin.vystormlocks.api.LocksService;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.block.Block;

/** Thin bridge to the plugin's lock lookup; no duplicated lock rules. */
final class LocksServiceImpl implements LocksService {
    private final LocksPlugin plugin;

    LocksServiceImpl(LocksPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isLocked(Block block) {
        return plugin.lockOf(block).isPresent();
    }

    @Override
    public Optional<UUID> owner(Block block) {
        return plugin.lockOf(block).map(Map.Entry::getValue).map(LockStore.Lock::owner);
    }
}
