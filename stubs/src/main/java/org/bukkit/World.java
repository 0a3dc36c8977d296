// Stand-in for the Bukkit API's World: blocks, block data and inventories kept by position.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

public final class World {
    private final UUID uid;
    private final Map<List<Integer>, BlockData> blocks = new HashMap<>();
    private final Map<Object, Inventory> inventories = new HashMap<>();
    private final Set<Long> unloaded = new HashSet<>();

    public World(String name) {
        // Derived from the name, so keys built on it stay valid across restarts.
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUID() { return uid; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public boolean isChunkLoaded(int x, int z) { return !unloaded.contains(chunk(x, z)); }

    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }

    /** Stand-in only: marks a chunk unloaded. */
    public void unload(int x, int z) { unloaded.add(chunk(x, z)); }

    private static long chunk(int x, int z) { return (long) x << 32 | (z & 0xffffffffL); }

    /** Stand-in only: the stored data of a position, or null for air. */
    public BlockData data(int x, int y, int z) { return blocks.get(List.of(x, y, z)); }

    /** Stand-in only: stores data (null or AIR clears the position). */
    public void data(int x, int y, int z, BlockData data) {
        if (data == null || data.getMaterial() == Material.AIR) blocks.remove(List.of(x, y, z));
        else blocks.put(List.of(x, y, z), data);
    }

    /** Stand-in only: every non-air position as {x, y, z}. */
    public List<int[]> positions() {
        return blocks.keySet().stream().map(p -> new int[] {p.get(0), p.get(1), p.get(2)}).toList();
    }

    /** Stand-in only: the inventories kept per container, keyed by the server. */
    public Map<Object, Inventory> inventories() { return inventories; }
}
