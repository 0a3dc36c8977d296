// Stand-in for the Bukkit API's PlayerInteractEvent: cancelling denies the block use as well.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public final class PlayerInteractEvent extends CancellableEvent {
    private final Player player;
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private Result useBlock = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked) {
        this.player = player;
        this.action = action;
        this.item = item;
        this.clicked = clicked;
    }

    public Player getPlayer() { return player; }
    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clicked; }
    public Result useInteractedBlock() { return isCancelled() ? Result.DENY : useBlock; }
    /**
     * DENY set here leaves isCancelled false in this stub, unlike Bukkit, where a denied block use
     * reads as cancelled.
     */
    public void setUseInteractedBlock(Result result) { useBlock = result; }
}
