// Stand-in server: the text console that is the start. It reads one line at a time, acts as the
// named player or the world would, prints what each player and the console see, and runs a tick.
package standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    /** A console verb the core adds. */
    public interface Verb { void run(List<String> args); }

    /** A player verb the core adds, typed as {@code <name> <verb> args}. */
    public interface PlayerVerb { void run(Player player, List<String> args); }

    private static final Map<String, Verb> VERBS = new HashMap<>();
    private static final Map<String, PlayerVerb> PLAYER_VERBS = new HashMap<>();
    private static final List<String> RECORDED = new ArrayList<>();

    private Console() {}

    public static void verb(String verb, Verb handler) { VERBS.put(verb, handler); }

    public static void playerVerb(String verb, PlayerVerb handler) { PLAYER_VERBS.put(verb, handler); }

    /** Prints one line as seen by {@code who}. */
    public static synchronized void print(String who, String text) {
        for (String line : String.valueOf(text).split("\n")) {
            String out = "[" + who + "] " + line;
            RECORDED.add(out);
            System.out.println(out);
        }
    }

    /** The lines printed since the last call. */
    public static synchronized List<String> take() {
        List<String> out = List.copyOf(RECORDED);
        RECORDED.clear();
        return out;
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A plug-in's logger, printing as "[log Name] LEVEL message". */
    public static Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                Throwable thrown = record.getThrown();
                print("log " + name, record.getLevel() + " " + record.getMessage() + (thrown == null ? "" : ": " + thrown));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    /** Prints an opened inventory: its title and every filled slot with name and lore. */
    public static void show(Player player, Inventory inventory) {
        inventory.changed = false;
        print(player.getName(), "(open: " + inventory.title() + ")");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String name = meta.displayName() == null ? item.getType().getKey().getKey() : plain(meta.displayName());
            List<String> lore = meta.lore().stream().map(Console::plain).toList();
            print(player.getName(), "  slot " + slot + ": " + name + (lore.isEmpty() ? "" : " - " + String.join(" / ", lore)));
        }
    }

    /** Runs one console line, then one tick. Returns false for stop. */
    public static boolean run(String line) {
        // Only leading blanks go: a trailing one matters to tab.
        String text = line.stripLeading();
        if (text.isBlank() || text.startsWith("#")) return true;
        print(">", text);
        if (text.strip().equals("stop")) return false;
        try { dispatch(text); }
        catch (RuntimeException failure) { print("console", "Cannot run '" + text + "': " + failure); }
        tick(1);
        return true;
    }

    private static void dispatch(String text) {
        Server server = Bukkit.getServer();
        List<String> words = List.of(text.split("\\s+"));
        String verb = words.get(0);
        List<String> args = words.subList(1, words.size());
        if (verb.equals("console")) { server.dispatchCommand(server.getConsoleSender(), text.substring(8).strip()); return; }
        if (hostVerb(server, verb, args)) return;
        if (VERBS.containsKey(verb)) { VERBS.get(verb).run(args); return; }
        Player player = server.getPlayerExact(verb);
        if (player == null || args.isEmpty()) { print("console", "Unknown line or player not online: " + text); return; }
        String rest = text.substring(verb.length()).stripLeading();
        if (rest.startsWith("/")) { player.performCommand(rest.substring(1)); return; }
        if (playerVerb(player, args.get(0), args.subList(1, args.size()), rest)) return;
        PlayerVerb extra = PLAYER_VERBS.get(args.get(0));
        if (extra == null) print("console", "Unknown player verb: " + args.get(0));
        else extra.run(player, args.subList(1, args.size()));
    }

    private static int i(String s) { return Integer.parseInt(s); }

    private static Block block(List<String> a, int from) {
        return Bukkit.getWorlds().get(0).getBlockAt(i(a.get(from)), i(a.get(from + 1)), i(a.get(from + 2)));
    }

    private static void world(String text) { print("world", text); }

    private static <T extends Event> T call(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private static boolean cancelled(Event event) { return event instanceof Cancellable c && c.isCancelled(); }

    private static boolean hostVerb(Server server, String verb, List<String> a) {
        switch (verb) {
            case "join" -> {
                World world = server.getWorlds().get(0);
                String name = a.get(0);
                Player player = new Player(name, server.getOfflinePlayer(name).getUniqueId(), new Location(world, 0.5, 64, 0.5));
                player.playedBefore = server.known.containsKey(player.getUniqueId());
                server.known.put(player.getUniqueId(), name);
                if (a.size() > 1 && a.get(1).equals("old-client")) Clients.OLD.add(player.getUniqueId());
                else Clients.OLD.remove(player.getUniqueId());
                server.online.put(player.getUniqueId(), player);
                world(name + " joined" + (Clients.old(player) ? " with an old client" : ""));
                call(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                Player player = server.getPlayerExact(a.get(0));
                call(new PlayerQuitEvent(player));
                player.closeInventory();
                player.online = false;
                server.online.remove(player.getUniqueId());
                world(player.getName() + " left");
            }
            case "op" -> server.ops.add(server.getOfflinePlayer(a.get(0)).getUniqueId());
            case "perm" -> server.getPlayerExact(a.get(0)).permissions.put(a.get(1), Boolean.parseBoolean(a.get(2)));
            case "explode" -> explode(a);
            case "piston" -> piston(a);
            case "burn" -> {
                Block block = block(a, 0);
                if (!cancelled(call(new BlockBurnEvent(block)))) Blocks.clear(block);
                world("fire at " + a.subList(0, 3) + ": " + block.getType().getKey().getKey() + " is there");
            }
            case "mob" -> {
                Block block = block(a, 0);
                if (!cancelled(call(new EntityChangeBlockEvent(block)))) Blocks.clear(block);
                world("a wither at " + a.subList(0, 3) + ": " + block.getType().getKey().getKey() + " is there");
            }
            case "hopper" -> hopper(block(a, 0), block(a, 3));
            case "unload" -> {
                server.getWorlds().get(0).unload(i(a.get(0)), i(a.get(1)));
                world("chunk " + a.get(0) + " " + a.get(1) + " unloaded");
            }
            case "service" -> service(block(a, 0));
            case "tick" -> tick(a.isEmpty() ? 1 : i(a.get(0)));
            case "wait" -> {
                for (int t = 0; t < i(a.get(0)) * 20; t++) {
                    try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return true; }
                    tick(1);
                }
            }
            default -> { return false; }
        }
        return true;
    }

    private static boolean playerVerb(Player player, String verb, List<String> a, String rest) {
        String name = player.getName();
        switch (verb) {
            case "at" -> player.location = new Location(player.getWorld(), i(a.get(0)) + 0.5, i(a.get(1)), i(a.get(2)) + 0.5);
            case "look" -> player.target = block(a, 0);
            case "place" -> {
                Block block = block(a, 1);
                BlockData before = block.getBlockData();
                BlockData data = Material.valueOf(a.get(0).toUpperCase(Locale.ROOT)).createBlockData();
                if (a.size() > 4 && data instanceof Directional d) d.setFacing(BlockFace.valueOf(a.get(4).toUpperCase(Locale.ROOT)));
                block.setBlockData(data);
                Blocks.join(block);
                if (cancelled(call(new BlockPlaceEvent(block, player)))) {
                    Blocks.clear(block);
                    block.setBlockData(before);
                    world(name + " could not place " + a.get(0) + " at " + a.subList(1, 4));
                } else {
                    world(name + " placed " + block.getBlockData() + " at " + a.subList(1, 4));
                }
            }
            case "break" -> {
                Block block = block(a, 0);
                String was = block.getType().getKey().getKey();
                if (cancelled(call(new BlockBreakEvent(block, player)))) world(name + " could not break " + was + " at " + a.subList(0, 3));
                else {
                    Blocks.clear(block);
                    world(name + " broke " + was + " at " + a.subList(0, 3));
                }
            }
            case "open" -> {
                Block block = block(a, 0);
                player.sneaking = a.size() > 3 && a.get(3).equals("sneak");
                PlayerInteractEvent event = call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                        player.sneaking ? new ItemStack(Material.STONE) : null, block));
                player.sneaking = false;
                if (event.useInteractedBlock() != Event.Result.DENY && block.getState() instanceof InventoryHolder holder) {
                    player.openInventory(holder.getInventory());
                } else if (!event.isCancelled() && event.useInteractedBlock() == Event.Result.DENY) {
                    print(name, "(nothing opened; the held block may still be placed)");
                } else {
                    print(name, "(nothing opened)");
                }
            }
            case "close" -> player.closeInventory();
            case "tab" -> print(name, "tab: " + String.join(", ",
                    Bukkit.getServer().getCommandMap().tabComplete(player, rest.substring(3).stripLeading().replaceFirst("^/", ""))));
            case "click" -> {
                Inventory top = player.getOpenInventory().getTopInventory();
                InventoryHolder holder = top.getHolder();
                if (holder instanceof Player || holder instanceof BlockState || holder instanceof DoubleChest
                        || !a.get(0).matches("\\d+")) return false;
                int slot = i(a.get(0));
                // A click that goes through takes the item, as a real one would.
                if (!cancelled(call(new InventoryClickEvent(player.getOpenInventory(), top, player, slot))) && top.getItem(slot) != null) {
                    print(name, "(took " + top.getItem(slot).getType().getKey().getKey() + " from slot " + slot + ")");
                    top.setItem(slot, null);
                }
            }
            case "drag" -> {
                int slot = i(a.get(0));
                // A drag that goes through lays one stone from the player into the slot.
                if (!cancelled(call(new InventoryDragEvent(player.getOpenInventory())))) {
                    player.getOpenInventory().getTopInventory().setItem(slot, new ItemStack(Material.STONE));
                    print(name, "(put stone in slot " + slot + ")");
                }
            }
            default -> { return false; }
        }
        return true;
    }

    /** Every non-air block within the radius; a listener may take blocks out of the list. */
    private static void explode(List<String> a) {
        World world = Bukkit.getWorlds().get(0);
        int x = i(a.get(0)), y = i(a.get(1)), z = i(a.get(2)), r = i(a.get(3));
        List<Block> blocks = new ArrayList<>();
        for (int[] p : world.positions()) {
            int dx = p[0] - x, dy = p[1] - y, dz = p[2] - z;
            // Blocks are taken inside a plain sphere of the given radius, unlike vanilla
            // explosions, which cast rays and weigh block resistance.
            if (dx * dx + dy * dy + dz * dz <= r * r) blocks.add(world.getBlockAt(p[0], p[1], p[2]));
        }
        int all = blocks.size();
        Event event = call(a.size() > 4 && a.get(4).equals("block") ? new BlockExplodeEvent(blocks) : new EntityExplodeEvent(blocks));
        if (cancelled(event)) { world("the explosion was cancelled"); return; }
        List<String> gone = blocks.stream().map(Block::toString).toList();
        blocks.forEach(Blocks::clear);
        world("explosion destroyed " + gone.size() + " of " + all + " blocks" + (gone.isEmpty() ? "" : ": " + String.join(", ", gone)));
    }

    /** Extending pushes the row of blocks in front by one; retracting pulls the block two ahead back. */
    private static void piston(List<String> a) {
        Block piston = block(a, 0);
        BlockFace face = BlockFace.valueOf(a.get(3).toUpperCase(Locale.ROOT));
        boolean retract = a.size() > 4 && a.get(4).equals("retract");
        List<Block> moved = new ArrayList<>();
        if (retract) {
            Block pulled = piston.getRelative(face).getRelative(face);
            if (pulled.getType() != Material.AIR) moved.add(pulled);
        } else {
            // Any non-air block is pushed, chests and other containers included, unlike vanilla,
            // where blocks with tile entities cannot be moved. The 12-block limit matches vanilla,
            // but this loop stops at 12 instead of blocking the push.
            for (Block b = piston.getRelative(face); b.getType() != Material.AIR && moved.size() < 12; b = b.getRelative(face)) moved.add(b);
        }
        Event event = call(retract ? new BlockPistonRetractEvent(moved) : new BlockPistonExtendEvent(moved));
        if (cancelled(event)) { world("the piston did not move"); return; }
        BlockFace step = retract ? opposite(face) : face;
        for (Block b : retract ? moved : moved.reversed()) {
            BlockData data = b.getBlockData();
            Blocks.clear(b);
            b.getRelative(step).setBlockData(data);
        }
        world("the piston moved " + moved.size() + " blocks");
    }

    private static BlockFace opposite(BlockFace face) {
        return BlockFace.values()[face.ordinal() ^ (face.ordinal() < 4 ? 2 : 1)];
    }

    /** A hopper at either end moves the first item; the initiator is the source when it is the hopper. */
    private static void hopper(Block from, Block to) {
        if (!(from.getState() instanceof InventoryHolder source) || !(to.getState() instanceof InventoryHolder target)) {
            world("both ends of a hopper move need inventories");
            return;
        }
        Inventory in = source.getInventory(), out = target.getInventory();
        InventoryMoveItemEvent event = call(new InventoryMoveItemEvent(in, out, from.getType() == Material.HOPPER ? in : out));
        world("hopper move from " + from + " to " + to + ": " + (event.isCancelled() ? "refused" : "went through"));
        if (event.isCancelled()) return;
        // The whole stack in the first filled slot moves into the first empty target slot, without
        // merging into matching stacks, unlike a vanilla hopper, which moves one item per
        // transfer.
        for (int slot = 0; slot < in.getSize(); slot++) {
            if (in.getItem(slot) == null) continue;
            for (int free = 0; free < out.getSize(); free++) {
                if (out.getItem(free) != null) continue;
                out.setItem(free, in.getItem(slot));
                in.setItem(slot, null);
                return;
            }
        }
    }

    /** Asks each registered service with isLocked and owner methods, as another plug-in would. */
    private static void service(Block block) {
        Bukkit.getServer().getServicesManager().providers().forEach((type, provider) -> {
            try {
                Method locked = type.getMethod("isLocked", Block.class), owner = type.getMethod("owner", Block.class);
                print("console", type.getSimpleName() + ": isLocked=" + locked.invoke(provider, block)
                        + " owner=" + owner.invoke(provider, block));
            } catch (ReflectiveOperationException ignored) {
                print("console", type.getSimpleName() + ": registered");
            }
        });
    }

    /** Runs ticks, then shows plug-in views whose contents changed. */
    public static void tick(int ticks) {
        // Scheduler ticks run here synchronously and only when a line is run or when tick or wait
        // is called, not on a timed server loop.
        for (int t = 0; t < ticks; t++) Bukkit.getScheduler().tick();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Inventory top = player.getOpenInventory().getTopInventory();
            if (top != player.getInventory() && top.changed) show(player, top);
        }
    }

    static void reset() {
        VERBS.clear();
        PLAYER_VERBS.clear();
        Clients.OLD.clear();
        RECORDED.clear();
    }
}
