/*
 * Implements the admin command tree for locks. It reports store status, lists unlocked containers
 * nearby, and reserves or assigns a looked-at block. It also searches the action history, previews
 * which locks a material pattern list would leave out, finds and transfers an owner's locks, and
 * previews or restores a repaired store. Each handler reads and changes the shared LockStore and
 * records changes to its history, and after bulk changes every online player is rechecked. Changes
 * asked for by a player go through a confirmation dialog first, while console changes run at once.
 */
package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.lang.Lang;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The /vlockadmin command and its subcommands. */
final class LocksAdmin {
    private final LocksPlugin plugin;
    private final JavaPlugin host;
    private final API core;
    private final Lang lang;
    private final LockStore store;

    LocksAdmin(LocksPlugin plugin, API core, Lang lang, LockStore store) {
        this.plugin = plugin;
        this.host = plugin.host();
        this.core = core;
        this.lang = lang;
        this.store = store;
    }

    /**
     * Both the bare command and status show the store state; review, assign and reserve need a
     * player because they act on the player's location or target block.
     */
    void register() {
        core.command()
                .register(
                        host,
                        lang,
                        CommandSpec.command("vlockadmin")
                                .permission("vystormlocks.admin")
                                .executes(ctx -> storageStatus(ctx.sender()))
                                .sub("status", s -> s.executes(ctx -> storageStatus(ctx.sender())))
                                .sub("review", s -> s.playerOnly().executes(ctx -> review(ctx.player())))
                                .sub("assign", s -> s.playerOnly()
                                        .arg(Arg.word("owner"))
                                        .executes(ctx -> assign(ctx.player(), ctx.input("owner"))))
                                .sub("reserve", s -> s.playerOnly().executes(ctx -> assign(ctx.player(), null)))
                                .sub("history", s -> s
                                        .arg(Arg.word("term").optional())
                                        .executes(ctx -> {
                                            try {
                                                List<String> rows = store.history.find(ctx.input("term"));
                                                // The first line reports how many rows matched; an
                                                // IO error is sent as the exception's message.
                                                ctx.sender().sendMessage("× " + rows.size());
                                                rows.forEach(ctx.sender()::sendMessage);
                                            } catch (IOException e) {
                                                ctx.sender().sendMessage(e.getMessage());
                                            }
                                        }))
                                .sub("materials", s -> s
                                        .arg(Arg.word("patterns").optional())
                                        .executes(ctx ->
                                                previewMaterials(ctx.sender(), ctx.input("patterns"))))
                                .sub("find", s -> s.arg(Arg.word("owner"))
                                        .arg(Arg.integer("radius", 1, 512).optional())
                                        .executes(ctx -> ownership(ctx.sender(), ctx.input("owner"), null,
                                                (Integer) ctx.getOr("radius", 0))))
                                .sub("transfer", s -> s.arg(Arg.word("owner"))
                                        .arg(Arg.word("successor"))
                                        .arg(Arg.integer("radius", 1, 512).optional())
                                        .executes(ctx -> ownership(
                                                ctx.sender(), ctx.input("owner"), ctx.input("successor"),
                                                (Integer) ctx.getOr("radius", 0))))
                                .sub("validate", s -> s.executes(ctx -> repair(ctx.sender(), false)))
                                .sub("restore", s -> s.executes(ctx -> repair(ctx.sender(), true)))
                                .build());
    }

    /**
     * Lists the keys owned by input, limited to a sphere around the sender when radius is
     * positive. When a different successor is given and something matched, those locks are moved
     * to it.
     */
    private void ownership(CommandSender sender, String input, String next, int radius) {
        UUID owner = plugin.account(sender, input);
        UUID successor = next == null ? null : plugin.account(sender, next);
        // Stops when the owner, or a successor that was asked for, cannot be resolved.
        if (owner == null || next != null && successor == null) {
            return;
        }
        Location center = sender instanceof Player p ? p.getLocation() : null;
        if (radius > 0 && center == null) {
            sender.sendMessage("A radius requires a player location.");
            return;
        }
        // A TreeMap keeps keys sorted, so the listing and the transfer follow the same stable
        // order.
        Map<String, LockStore.Lock> selection = new TreeMap<>();
        for (String key : store.keys()) {
            // Every key comes from the store itself, so get is expected to find it.
            LockStore.Lock lock = store.get(key).orElseThrow();
            if (lock.owner().equals(owner) && (radius <= 0 || within(key, center, radius))) {
                selection.put(key, lock);
            }
        }
        sender.sendMessage(owner + " × " + selection.size());
        // Only the first 50 keys are listed, though the count covers the whole selection.
        selection.keySet().stream().limit(50).forEach(sender::sendMessage);
        // Without a successor this is just a find; a transfer to the same owner, or of an empty
        // selection, would change nothing.
        if (successor == null || successor.equals(owner) || selection.isEmpty()) {
            return;
        }
        Runnable apply = () -> {
            try {
                store.transfer(selection, successor);
                // One history entry is written per transferred key, and only after the store
                // transfer succeeded.
                selection.keySet().forEach(changed -> store.history.add(
                        "transfer",
                        sender.getName(),
                        changed + " " + owner + " → " + successor));
                // Every online player is passed to recheckViewer once ownership has changed.
                host.getServer().getOnlinePlayers().forEach(plugin::recheckViewer);
                sender.sendMessage(owner + " → " + successor + " × " + selection.size());
            } catch (IOException e) {
                plugin.fail(sender, e);
            }
        };
        // A player must confirm in a dialog, which is given a check requiring the viewer to be
        // online and to hold the admin permission; the console applies the change at once.
        if (sender instanceof Player player) {
            core.dialogs()
                    .confirm(
                            host,
                            player,
                            lang.ref("transfer-title"),
                            plugin.name(owner) + " → " + plugin.name(successor) + " × " + selection.size(),
                            apply,
                            () -> {},
                            viewer -> viewer.isOnline() && viewer.hasPermission("vystormlocks.admin"));
        } else {
            apply.run();
        }
    }

    /**
     * Compares the block's center, the key coordinates plus 0.5, with the player's position; keys
     * from another world, or that do not parse, count as outside. Example: block 10,64,10 and a
     * player at 10.5,64.5,13.5 give a squared distance of 9, which is inside radius 3.
     */
    private static boolean within(String key, Location center, int radius) {
        Optional<int[]> pos = LocksMenu.parse(key);
        if (pos.isEmpty() || !key.startsWith(center.getWorld().getUID() + ":")) {
            return false;
        }
        int[] xyz = pos.get();
        double dx = xyz[0] + 0.5 - center.getX();
        double dy = xyz[1] + 0.5 - center.getY();
        double dz = xyz[2] + 0.5 - center.getZ();
        return dx * dx + dy * dy + dz * dz <= (double) radius * radius;
    }

    /**
     * Lists blocks in the 3 by 3 chunks around the player that are protectable, unlocked and not
     * reserved, showing at most 50 but counting all; unloaded chunks are skipped rather than
     * loaded.
     */
    void review(Player player) {
        Location center = player.getLocation();
        // Shifting by 4 turns block coordinates into chunk coordinates, rounding down: 31 gives 1
        // and -1 gives -1.
        int cx = center.getBlockX() >> 4;
        int cz = center.getBlockZ() >> 4;
        int found = 0;
        World world = player.getWorld();
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int z = cz - 1; z <= cz + 1; z++) {
                if (!world.isChunkLoaded(x, z)) {
                    continue;
                }
                for (BlockState state : world.getChunkAt(x, z).getTileEntities()) {
                    Block block = state.getBlock();
                    if (plugin.protectable(block) && plugin.lockOf(block).isEmpty() && !plugin.reserved(block)) {
                        if (found < 50) {
                            player.sendMessage(LocksPlugin.targetLabel(block));
                        }
                        found++;
                    }
                }
            }
        }
        player.sendMessage("× " + found);
    }

    /**
     * With a null owner this toggles the target's reservation; otherwise it gives an unlocked,
     * unreserved target a lock owned by the named account. A block that is already locked only
     * shows its info.
     */
    void assign(Player player, String owner) {
        Block block = plugin.target(player);
        if (block == null || plugin.off(player, Feature.LOCKS)) {
            return;
        }
        try {
            if (plugin.lockOf(block).isPresent()) {
                plugin.info(player);
            } else if (owner == null) {
                // An unreserved block becomes reserved and a reserved one is released, across
                // every part of a double chest, and the history records which of the two happened.
                boolean keepPublic = !plugin.reserved(block);
                store.reserve(
                        LocksPlugin.parts(core.compat().platform(), block).stream()
                                .map(LocksPlugin::key)
                                .toList(),
                        keepPublic);
                store.history.add(
                        keepPublic ? "reserve" : "release",
                        player.getUniqueId().toString(),
                        LocksPlugin.key(block));
                lang.send(
                        player,
                        keepPublic ? "reserved" : "info-free",
                        "command", plugin.hint(player, "vlock", "on", null));
            } else if (plugin.reserved(block)) {
                // A reserved block is not assigned an owner.
                lang.send(player, "reserved");
            } else {
                UUID ownerId = plugin.account(player, owner);
                if (ownerId == null) {
                    return;
                }
                // The new lock only carries the owner; its other fields stay null.
                store.put(
                        LocksPlugin.key(block),
                        new LockStore.Lock(ownerId, null, null),
                        player.getUniqueId().toString(),
                        "assign");
                player.sendMessage(LocksPlugin.targetLabel(block) + " → " + owner);
            }
        } catch (IOException e) {
            plugin.fail(player, e);
        }
    }

    void storageStatus(CommandSender sender) {
        String state = store.saveProblem();
        // A save problem takes precedence; the repair notice shows only when recovery is required
        // and saving has no problem.
        if (store.recoveryRequired() && state == null) {
            state = lang.plain(sender, "repair-required")
                    + " locks.repaired.yml → /vlockadmin restore";
        }
        lang.send(sender, "store-status", "count", store.size(), "state", state == null ? "OK" : state);
    }

    /**
     * Takes comma-separated patterns, or the configured protect list when none are given, and
     * prints each pattern's matching materials. It then counts stored locks whose block would no
     * longer match.
     */
    void previewMaterials(CommandSender cmdSender, String input) {
        List<String> proposed = input != null && !input.isBlank()
                ? List.of(input.split(","))
                : plugin.getConfig().getStringList("protect");
        for (String pattern : proposed) {
            List<String> matches = LocksPlugin.matchedMaterials(pattern);
            cmdSender.sendMessage(pattern + " → " + (matches.isEmpty() ? "⚠ 0" : String.join(", ", matches)));
        }
        // Patterns are upper-cased to compare with the material names that getType().name()
        // returns in upper case.
        LocksPlugin.Patterns matcher = LocksPlugin.Patterns.of(proposed.stream()
                .map(s -> s.toUpperCase(Locale.ROOT))
                .toList());
        int excluded = 0;
        int unknown = 0;
        for (String key : store.keys()) {
            Optional<int[]> pos = LocksMenu.parse(key);
            if (pos.isEmpty()) {
                unknown++;
                continue;
            }
            // A key starts with the world's UUID, before the first colon.
            World world = Bukkit.getWorld(UUID.fromString(key.substring(0, key.indexOf(':'))));
            int[] xyz = pos.get();
            // Locks in a missing world or an unloaded chunk count as unknown, the same as keys
            // that do not parse, and no chunk is loaded.
            if (world == null || !world.isChunkLoaded(xyz[0] >> 4, xyz[2] >> 4)) {
                unknown++;
            } else if (!matcher.matches(
                    world.getBlockAt(xyz[0], xyz[1], xyz[2]).getType().name())) {
                excluded++;
            }
        }
        lang.send(cmdSender, "material-preview", "count", excluded, "unknown", unknown);
    }

    /**
     * Always reads and previews the repaired store; only restore, with apply true, replaces the
     * live store, after confirmation when a player asked.
     */
    private void repair(CommandSender sender, boolean apply) {
        try {
            LockStore candidate = store.readRepair();
            // The preview names the part file when the candidate was read from one.
            String key = candidate.repairPart == null ? "repair-preview" : "repair-part-preview";
            Object[] args = candidate.repairPart == null
                    ? new Object[] {"count", candidate.size()}
                    : new Object[] {"part", candidate.file.toString(), "count", candidate.size()};
            lang.send(sender, key, args);
            if (!apply) {
                return;
            }
            Runnable restore = () -> {
                try {
                    store.restore(candidate);
                    store.history.add("restore", sender.getName(), candidate.file.getFileName().toString());
                    // After the store is replaced, access is reset and every online player is
                    // rechecked, then the new status is shown.
                    plugin.resetAccess();
                    host.getServer().getOnlinePlayers().forEach(plugin::recheckViewer);
                    storageStatus(sender);
                } catch (IOException e) {
                    plugin.fail(sender, e);
                }
            };
            if (sender instanceof Player player) {
                core.dialogs().confirm(
                        host, player, lang.ref("restore-title"),
                        lang.plain(player, key, args), restore, () -> {},
                        p -> p.isOnline() && p.hasPermission("vystormlocks.admin"));
            } else {
                restore.run();
            }
        } catch (IOException e) {
            sender.sendMessage(e.getMessage());
        }
    }
}
