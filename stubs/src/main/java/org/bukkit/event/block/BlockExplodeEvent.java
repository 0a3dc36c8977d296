// Stand-in for the Bukkit API's BlockExplodeEvent: the blocks an exploding block destroys.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public final class BlockExplodeEvent extends CancellableEvent {
    private final List<Block> blocks;

    public BlockExplodeEvent(List<Block> blocks) { this.blocks = blocks; }

    public List<Block> blockList() { return blocks; }
}
