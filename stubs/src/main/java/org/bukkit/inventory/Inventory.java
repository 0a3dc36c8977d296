// Stand-in for the Bukkit API's Inventory: slots, a holder, a location and the players viewing it.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;

public final class Inventory {
    private final Supplier<InventoryHolder> holder;
    private final Location location;
    private final ItemStack[] items;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();
    /** Stand-in only: set when the contents change, so the console can show them again. */
    public boolean changed;

    public Inventory(Supplier<InventoryHolder> holder, Location location, int size, String title) {
        this.holder = holder;
        this.location = location;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder.get(); }
    public Location getLocation() { return location; }
    public List<HumanEntity> getViewers() { return viewers; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    /** Stand-in only: the title shown when it is opened. */
    public String title() { return title; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
        changed = true;
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
        changed = true;
    }
}
