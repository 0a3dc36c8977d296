// Core replacement: the platform calls that differ between server kinds, here made the Paper way.
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class PlatformCompatInterface {
    /** The block's state; the stand-in world has no snapshots to skip. */
    public BlockState getState(Block block, boolean useSnapshot) { return block.getState(); }

    public void sendActionBar(Player player, Component text) { player.sendActionBar(text); }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return Bukkit.createInventory(holder, size, title);
    }

    public void editMeta(ItemStack item, Consumer<ItemMeta> edit) {
        ItemMeta meta = item.getItemMeta();
        edit.accept(meta);
        item.setItemMeta(meta);
    }

    public void displayName(ItemMeta meta, Component name) { meta.displayName(name); }

    public void lore(ItemMeta meta, List<Component> lore) { meta.lore(lore); }
}
