// Stand-in for the Bukkit API's Chunk: the block states with inventories in one 16x16 column.
package org.bukkit;

import org.bukkit.block.BlockState;

public final class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public BlockState[] getTileEntities() {
        return world.positions().stream()
                .filter(p -> p[0] >> 4 == x && p[2] >> 4 == z)
                .map(p -> world.getBlockAt(p[0], p[1], p[2]).getState())
                .filter(s -> s instanceof org.bukkit.inventory.InventoryHolder)
                .toArray(BlockState[]::new);
    }
}
