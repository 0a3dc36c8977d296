// Stand-in for the Bukkit API's BlockBurnEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

/**
 * Only the burning block, unlike Bukkit's event, which also gives the igniting block.
 */
public final class BlockBurnEvent extends CancellableEvent {
    private final Block block;

    public BlockBurnEvent(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
