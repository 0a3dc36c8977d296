// Stand-in for the Paper API's ItemMeta: a display name and lore lines.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public final class ItemMeta {
    private Component name;
    private List<Component> lore = List.of();

    public Component displayName() { return name; }
    public void displayName(Component name) { this.name = name; }
    /**
     * Gives an empty list when no lore is set, unlike Paper, which returns null.
     */
    public List<Component> lore() { return lore; }
    public void lore(List<Component> lore) { this.lore = lore == null ? List.of() : List.copyOf(lore); }

    public ItemMeta copy() {
        ItemMeta copy = new ItemMeta();
        copy.name = name;
        copy.lore = lore;
        return copy;
    }
}
