// Stand-in for the Bukkit API's Container: the state of a block with an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import standin.Blocks;

public class Container extends BlockState implements InventoryHolder {
    public Container(Block block) { super(block); }

    /** A chest joined to its partner answers the double chest's inventory. */
    @Override public Inventory getInventory() { return Blocks.inventory(getBlock()); }
}
