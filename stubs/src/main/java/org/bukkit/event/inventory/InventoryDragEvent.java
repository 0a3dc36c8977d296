// Stand-in for the Bukkit API's InventoryDragEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;

public final class InventoryDragEvent extends CancellableEvent {
    private final InventoryView view;

    /**
     * Takes only the view; Bukkit's constructor also takes the cursor items and the dragged slots.
     */
    public InventoryDragEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }
}
