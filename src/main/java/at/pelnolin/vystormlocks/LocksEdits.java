/*
 * Relays the core's block-edit events to the plugin. register subscribes at the OBSERVE stage and
 * passes each edited chunk, wrapped by adapt, to plugin.edited. The wrapper delegates every
 * indexed accessor straight to the chunk, and only peek reads the world itself.
 */
package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.blocks.BlocksEditedEvent;
import Vystorm.vystorm_core.blocks.EditedChunk;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** Forwards the core's {@code BlocksEditedEvent} to the plugin as {@link CellEdit}s. */
final class LocksEdits {
  /** The lowest core version this class needs. */
  static final String MIN_CORE = "0.69.0";

  private LocksEdits() {}

  static void register(LocksPlugin plugin, EventStages stages) {
    stages.handle(
        plugin.host(), BlocksEditedEvent.class, EventStage.OBSERVE, e -> plugin.edited(adapt(e.chunk())));
  }

  /** Adapts an edited chunk; {@code peek} reads a block's type live, or null when its chunk is not loaded. */
  static CellEdit adapt(EditedChunk chunk) {
    // The world is read once and shared by world() and peek.
    World world = chunk.world();
    return new CellEdit() {
      @Override
      public UUID world() {
        return world.getUID();
      }

      @Override
      public int chunkX() {
        return chunk.chunkX();
      }

      @Override
      public int chunkZ() {
        return chunk.chunkZ();
      }

      @Override
      public int size() {
        return chunk.size();
      }

      // Indices run from 0 to size() - 1, and the same index selects one edited block across x, y,
      // z, before and after.
      @Override
      public int x(int i) {
        return chunk.x(i);
      }

      @Override
      public int y(int i) {
        return chunk.y(i);
      }

      @Override
      public int z(int i) {
        return chunk.z(i);
      }

      @Override
      public BlockData before(int i) {
        return chunk.before(i);
      }

      @Override
      public BlockData after(int i) {
        return chunk.after(i);
      }

      @Override
      public Material peek(int x, int y, int z) {
        // An arithmetic shift by 4 gives the chunk coordinate and floors negative values, e.g. x =
        // 17 gives 1 and x = -1 gives -1. Peek only reads blocks in loaded chunks and returns null
        // otherwise.
        return world.isChunkLoaded(x >> 4, z >> 4) ? world.getBlockAt(x, y, z).getType() : null;
      }
    };
  }
}
