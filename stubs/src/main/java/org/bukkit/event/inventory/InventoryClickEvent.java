// Stand-in for the Bukkit API's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Lacks Bukkit's click type, action, item and converted slot.
 */
public final class InventoryClickEvent extends CancellableEvent {
    private final InventoryView view;
    private final Inventory clicked;
    private final HumanEntity who;
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, Inventory clicked, HumanEntity who, int rawSlot) {
        this.view = view;
        this.clicked = clicked;
        this.who = who;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() { return view; }
    public Inventory getClickedInventory() { return clicked; }
    public HumanEntity getWhoClicked() { return who; }
    public int getRawSlot() { return rawSlot; }
}
