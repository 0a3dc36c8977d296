// Stand-in for the Bukkit API's Material: the constants the plug-in, its config and the console use.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

import standin.Blocks;

public enum Material {
    AIR, STONE, CHEST, TRAPPED_CHEST, COPPER_CHEST, BARREL, SHULKER_BOX, RED_SHULKER_BOX, FURNACE,
    BLAST_FURNACE, SMOKER, HOPPER, DROPPER, DISPENSER, BREWING_STAND, IRON_DOOR, TRIPWIRE_HOOK, BARRIER,
    PLAYER_HEAD, GRAY_STAINED_GLASS_PANE,
    NAME_TAG(false), SHEARS(false), PAPER(false), COMPASS(false), ARROW(false);

    private final boolean block;

    Material() { this(true); }

    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }

    public boolean isLegacy() { return name().startsWith("LEGACY_"); }

    /**
     * Bukkit's key carries the minecraft namespace; this key holds only the lowercased name.
     */
    public NamespacedKey getKey() { return new NamespacedKey(name().toLowerCase(Locale.ROOT)); }

    public BlockData createBlockData() { return Blocks.data(this); }
}
