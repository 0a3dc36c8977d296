// Stand-in for the Bukkit API's BlockPistonExtendEvent: the blocks a piston pushes.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public final class BlockPistonExtendEvent extends CancellableEvent {
    private final List<Block> blocks;

    public BlockPistonExtendEvent(List<Block> blocks) { this.blocks = blocks; }

    public List<Block> getBlocks() { return blocks; }
}
