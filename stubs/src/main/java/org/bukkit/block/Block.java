// Stand-in for the Bukkit API's Block: a position in a world, read and written through the world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

import standin.Blocks;

public final class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() {
        BlockData data = world.data(x, y, z);
        return data == null ? Material.AIR : data.getMaterial();
    }

    public BlockData getBlockData() {
        BlockData data = world.data(x, y, z);
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    /**
     * Stores a copy without any physics update, unlike Bukkit, whose setBlockData applies physics
     * by default.
     */
    public void setBlockData(BlockData data) { world.data(x, y, z, data.clone()); }

    public void setType(Material type) { setBlockData(type.createBlockData()); }

    public BlockState getState() { return Blocks.state(this); }

    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }

    @Override public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }

    @Override public String toString() { return getType().getKey().getKey() + " " + x + " " + y + " " + z; }
}
