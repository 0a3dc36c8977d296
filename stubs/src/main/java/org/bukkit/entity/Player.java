// Stand-in for the Bukkit API's Player: a joined player whose messages are printed on the console.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

import standin.Console;

public final class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final String name;
    private final UUID id;
    /**
     * This stub gives 36 slots, where Bukkit's player inventory also has armour and off-hand
     * slots, 41 in all.
     */
    private final Inventory own = new Inventory(() -> this, null, 36, "inventory");
    private InventoryView view = new InventoryView(own);
    /** Stand-in only: position, aimed block, sneaking, online and permission state. */
    public Location location;
    public Block target;
    public boolean sneaking, online = true, playedBefore;
    public final Map<String, Boolean> permissions = new HashMap<>();

    public Player(String name, UUID id, Location location) {
        this.name = name;
        this.id = id;
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Inventory getInventory() { return own; }

    @Override public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : Bukkit.getServer().permissionDefault(node, Bukkit.getServer().ops.contains(id));
    }

    @Override public void sendMessage(String message) { Console.print(name, message); }
    public void sendActionBar(Component message) { Console.print(name + " action bar", Console.plain(message)); }

    public boolean isSneaking() { return sneaking; }
    public Location getLocation() { return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ()); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Always true here, unlike Bukkit, which answers false for a player hidden from this one.
     */
    public boolean canSee(Player other) { return true; }

    /** The block set with the console's look verb, when within range. */
    public Block getTargetBlockExact(int range) {
        if (target == null || target.getWorld() != getWorld()) return null;
        Location at = target.getLocation().add(0.5, 0.5, 0.5);
        return at.distanceSquared(location) <= (double) range * range ? target : null;
    }

    public InventoryView getOpenInventory() { return view; }

    public InventoryView openInventory(Inventory inventory) {
        if (view.getTopInventory() != own) closeInventory();
        view = new InventoryView(inventory);
        inventory.getViewers().add(this);
        Console.show(this, inventory);
        return view;
    }

    public void closeInventory() {
        if (view.getTopInventory() == own) return;
        view.getTopInventory().getViewers().remove(this);
        view = new InventoryView(own);
        Console.print(name, "(closed the inventory)");
    }

    public boolean performCommand(String line) { return Bukkit.getServer().dispatchCommand(this, line); }
}
