// Stand-in for the Bukkit API's BlockPistonRetractEvent: the blocks a piston pulls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public final class BlockPistonRetractEvent extends CancellableEvent {
    private final List<Block> blocks;

    public BlockPistonRetractEvent(List<Block> blocks) { this.blocks = blocks; }

    public List<Block> getBlocks() { return blocks; }
}
