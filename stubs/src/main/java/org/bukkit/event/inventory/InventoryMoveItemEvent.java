// Stand-in for the Bukkit API's InventoryMoveItemEvent: an item moved by a hopper.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;

public final class InventoryMoveItemEvent extends CancellableEvent {
    private final Inventory source, destination, initiator;

    /**
     * Carries no moved item, unlike Bukkit's event, which exposes the stack and lets a listener
     * replace it.
     */
    public InventoryMoveItemEvent(Inventory source, Inventory destination, Inventory initiator) {
        this.source = source;
        this.destination = destination;
        this.initiator = initiator;
    }

    public Inventory getSource() { return source; }
    public Inventory getDestination() { return destination; }
    public Inventory getInitiator() { return initiator; }
}
