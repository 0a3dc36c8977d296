/*
 * Adds a chest-buddy entry to the player menu, shown only when a player with the use permission
 * views someone else. The icon and the click handler both recompute from `buddiesOf` whether the
 * target is already a buddy, so the entry always acts as a toggle. Removal happens at once and the
 * menu refreshes. Adding closes the menu, schedules a confirmation dialog for the next tick, and
 * checks the permission again before calling the plugin.
 */
package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;

import java.util.UUID;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Chest Buddy as a {@code vmenu} player-menu entry: adds or removes the selected player as a
 * chest buddy. Adding is confirmed in a dialog first; removing happens at once.
 */
final class LocksMenuEntries {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private LocksMenuEntries() {
    }

    /** Asks {@code viewer} to confirm adding {@code target} as a buddy. */
    static void confirmAdd(final LocksPlugin plugin, final API core, final Lang lang,
                           final Player viewer, final Player target) {
        // The name and UUID are captured now, so confirming adds this player even if they go
        // offline while the dialog is open.
        final String name = target.getName();
        final UUID id = target.getUniqueId();

        // The arguments are the title, the lore line, the confirm action, a cancel that does
        // nothing, and the condition that keeps the dialog valid: the viewer is online, holds the
        // permission, and the buddies feature is on.
        core.dialogs().confirm(plugin.host(), viewer,
                lang.plain(viewer, "menu.entry-add", "player", name),
                lang.plain(viewer, "menu.entry-add-lore", "player", name),
                () -> {
                    // The permission may have changed while the dialog was open.
                    if (viewer.hasPermission("vystormlocks.use")) {
                        plugin.send(viewer, plugin.addBuddy(viewer, id, name));
                    }
                }, () -> {
                }, p -> p.isOnline() && p.hasPermission("vystormlocks.use") && plugin.buddies());
    }

    static void register(final LocksPlugin plugin, final API core, final Lang lang) {
        // Platform adapter used to edit item meta inside the icon callback.
        final PlatformCompatInterface platform = core.compat().platform();

        // The entry is hidden when the buddies feature is off, when the viewer lacks the
        // permission, and when viewing their own entry.
        core.gui().playerMenu().register(plugin.host(), PlayerMenuEntry.builder("chest-buddy")
                .priority(60)
                .visibleWhen((viewer, target) -> plugin.buddies()
                        && viewer.hasPermission("vystormlocks.use") && !viewer.equals(target))
                .icon((viewer, target) -> {
                    // A chest to add, an iron door to remove.
                    final boolean buddy = plugin.buddiesOf(viewer).contains(target.getUniqueId());
                    final ItemStack item = new ItemStack(buddy ? Material.IRON_DOOR : Material.CHEST);

                    platform.editMeta(item, meta -> {
                        // Item names and lore render in italics by default. The italic decoration
                        // is switched off only where the language text has not set it.
                        platform.displayName(meta, lang.component(viewer,
                                buddy ? "menu.entry-remove" : "menu.entry-add",
                                "player", target.getName()).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));

                        platform.lore(meta, lang.lines(viewer,
                                buddy ? "menu.entry-remove-lore" : "menu.entry-add-lore",
                                "player", target.getName()).stream()
                                .map(l -> l.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE))
                                .toList());
                    });
                    return item;
                })
                .onClick((viewer, target, click) -> {
                    // Membership is recomputed at click time instead of trusting the icon, so a
                    // list changed elsewhere is still toggled correctly.
                    final boolean buddy = plugin.buddiesOf(viewer).contains(target.getUniqueId());
                    if (buddy) {
                        plugin.send(viewer, plugin.removeBuddy(viewer, target.getUniqueId(), target.getName()));
                        return PlayerMenu.Result.REFRESH;
                    }

                    // Ask on the next tick, once the menu has closed.
                    Bukkit.getScheduler().runTask(plugin.host(), () -> {
                        if (viewer.isOnline() && viewer.hasPermission("vystormlocks.use")) {
                            confirmAdd(plugin, core, lang, viewer, target);
                        }
                    });
                    return PlayerMenu.Result.CLOSE;
                })
                .build());
    }
}
