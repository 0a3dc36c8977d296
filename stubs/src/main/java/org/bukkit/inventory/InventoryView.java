// Stand-in for the Bukkit API's InventoryView: what a player has open.
package org.bukkit.inventory;

public record InventoryView(Inventory top) {
    public Inventory getTopInventory() { return top; }
}
