// Stand-in for the Bukkit API's DoubleChest: the holder of a double chest's inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class DoubleChest implements InventoryHolder {
    private final Container left, right;
    private final Inventory inventory;

    public DoubleChest(Container left, Container right, Inventory inventory) {
        this.left = left;
        this.right = right;
        this.inventory = inventory;
    }

    public InventoryHolder getLeftSide() { return left; }
    public InventoryHolder getRightSide() { return right; }
    @Override public Inventory getInventory() { return inventory; }
}
