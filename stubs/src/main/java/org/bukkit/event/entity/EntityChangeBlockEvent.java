// Stand-in for the Bukkit API's EntityChangeBlockEvent.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

/**
 * Only the block, unlike Bukkit's event, which also names the entity and the new block data.
 */
public final class EntityChangeBlockEvent extends CancellableEvent {
    private final Block block;

    public EntityChangeBlockEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
