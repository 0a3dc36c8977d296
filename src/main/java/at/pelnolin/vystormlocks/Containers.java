/*
 * Supports container protection by deciding how to refuse opening a protected block, and by
 * expanding a chest block into every block its inventory covers. Callers can then treat both
 * halves of a double chest as one container.
 */
package at.pelnolin.vystormlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryHolder;

/** Helpers for interacting with protected containers and finding their blocks. */
final class Containers {
    private Containers() {}

    /** Denies an interact-open, letting a sneaking placement attempt carry on. */
    static void denyOpen(PlayerInteractEvent event) {
        // A sneaking player holding a block item only has the block's use denied, so placing the
        // held block against it still goes ahead; anything else cancels the whole interaction.
        if (event.getPlayer().isSneaking()
                && event.getItem() != null
                && event.getItem().getType().isBlock()) {
            event.setUseInteractedBlock(Event.Result.DENY);
        } else {
            event.setCancelled(true);
        }
    }

    /** Both halves of a double chest, else the single block itself. */
    static List<Block> parts(Block block, Function<Block, BlockState> stateOf) {
        Material type = block.getType();
        // Copper chest variants are matched by their name suffix, not by a constant.
        if (type != Material.CHEST
                && type != Material.TRAPPED_CHEST
                && !type.name().endsWith("COPPER_CHEST")) {
            return List.of(block);
        }
        return chestParts(block, stateOf);
    }

    static List<Block> chestParts(Block block, Function<Block, BlockState> stateOf) {
        List<Block> out = new ArrayList<>(2);
        out.add(block);
        BlockState state = stateOf.apply(block);
        if (state instanceof InventoryHolder holder
                && holder.getInventory().getHolder() instanceof DoubleChest dc) {
            for (InventoryHolder side : new InventoryHolder[] {dc.getLeftSide(), dc.getRightSide()}) {
                // The side at the block's own location is skipped, so the result holds one entry
                // for a single chest and two for a double chest.
                if (side instanceof BlockState s && !s.getLocation().equals(block.getLocation())) {
                    out.add(s.getBlock());
                }
            }
        }
        return out;
    }
}
