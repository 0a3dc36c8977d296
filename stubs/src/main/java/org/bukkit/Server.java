// Stand-in for the Bukkit API's Server: the one world, the players, the plug-in services, the
// scheduler and the commands of the stand-in server (standin.StandIn starts it).
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Console;

public final class Server {
    private final World world = new World("world");
    private final PluginManager plugins = new PluginManager();
    private final ServicesManager services = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandMap commands = new CommandMap();
    /** Stand-in only: online players, names of everyone who joined once, operators, permission defaults. */
    public final Map<UUID, Player> online = new LinkedHashMap<>();
    public final Map<UUID, String> known = new LinkedHashMap<>();
    public final Set<UUID> ops = new HashSet<>();
    public final Map<String, String> permissionDefaults = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { Console.print("console", message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String node) { return true; }
    };

    public PluginManager getPluginManager() { return plugins; }
    public ServicesManager getServicesManager() { return services; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandMap getCommandMap() { return commands; }
    public CommandSender getConsoleSender() { return console; }
    /**
     * A copy taken at the call, unlike Bukkit, which returns a view of online players, so later
     * joins and quits do not show in it.
     */
    public Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    /**
     * This stub only ever has its one world, so the list always has just that world, where Bukkit
     * lists every loaded world.
     */
    public List<World> getWorlds() { return List.of(world); }
    public World getWorld(UUID id) { return world.getUID().equals(id) ? world : null; }
    public Player getPlayer(UUID id) { return online.get(id); }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Offline-mode id derived from the name, as a server without sign-in gives. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return offline(id, known.getOrDefault(id, name));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        return player != null ? player : offline(id, known.get(id));
    }

    private OfflinePlayer offline(UUID id, String name) {
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean hasPlayedBefore() { return known.containsKey(id); }
        };
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(() -> holder, null, size, Console.plain(title));
    }

    public boolean dispatchCommand(CommandSender sender, String line) { return commands.dispatch(sender, line); }

    /** Stand-in only: a permission's default from the plug-ins' plugin.yml (ops hold unknown nodes). */
    public boolean permissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }
}
