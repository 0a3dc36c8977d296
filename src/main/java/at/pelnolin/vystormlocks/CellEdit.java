/*
 * Describes a batch of block-data changes confined to one chunk of one world, read by index from
 * zero below size, giving each changed cell's position and its data before and after, plus a
 * material lookup at any position.
 */
package at.pelnolin.vystormlocks;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * A batch of block-data changes inside one chunk, giving each cell's data before and after
 * the change.
 */
interface CellEdit {
    /** The world the changed chunk belongs to. */
    UUID world();

    int chunkX();

    int chunkZ();

    int size();

    int x(int index);

    int y(int index);

    int z(int index);

    /** The cell's data before the change. */
    BlockData before(int index);

    /** The cell's data after the change. */
    BlockData after(int index);

    /** The material at the given position. */
    Material peek(int x, int y, int z);
}
