// Stand-in server: starts the host on a run folder, loads the core replacement (from this jar or
// class folder) and the given plug-ins from their plugin.yml, enables them in depend order, reads
// console lines from standard input until the end or stop, then disables them and saves the world.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps the plug-ins in the order they were enabled so that stop can disable them in reverse, and
 * saves the world and the known players to two space-separated text files in the run folder, which
 * load reads back on the next start.
 */
public final class StandIn {
    private final Path run;
    private final Server server = new Server();
    private final List<JavaPlugin> enabled = new ArrayList<>();

    private StandIn(Path run) { this.run = run; }

    /** Usage: StandIn <run folder> <plug-in jar or class folder>... ; console lines on standard input. */
    public static void main(String[] args) throws IOException {
        List<Path> plugins = new ArrayList<>();
        for (int n = 1; n < args.length; n++) plugins.add(Path.of(args[n]));
        StandIn host = start(Path.of(args[0]), plugins);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && Console.run(line); line = in.readLine()) { }
        host.stop();
    }

    public static StandIn start(Path run, List<Path> plugins) {
        StandIn host = new StandIn(run);
        Console.reset();
        Bukkit.setServer(host.server);
        try {
            host.load();
            List<Path> locations = new ArrayList<>();
            locations.add(Path.of(StandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            locations.addAll(plugins);
            host.enable(locations);
        } catch (IOException | URISyntaxException | ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot start the stand-in server", failure);
        }
        return host;
    }

    /** Loads each plug-in, then enables those whose dependencies are enabled, in that order. */
    private void enable(List<Path> locations) throws IOException, ReflectiveOperationException {
        Map<JavaPlugin, List<?>> waiting = new LinkedHashMap<>();
        for (Path location : locations) {
            URLClassLoader loader = new URLClassLoader(new URL[] {location.toUri().toURL()}, StandIn.class.getClassLoader());
            Map<String, Object> description;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) { description = new Yaml().load(in); }
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(server, name, run.resolve("plugins").resolve(name).toFile(), loader);
            if (description.get("permissions") instanceof Map<?, ?> permissions) {
                permissions.forEach((node, spec) -> server.permissionDefaults.put(String.valueOf(node),
                        spec instanceof Map<?, ?> m && m.get("default") != null ? String.valueOf(m.get("default")) : "op"));
            }
            waiting.put(plugin, description.get("depend") instanceof List<?> depend ? depend : List.of());
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (var entry : List.copyOf(waiting.entrySet())) {
                if (!entry.getValue().stream().allMatch(d -> enabled.stream().anyMatch(p -> p.getName().equals(d) && p.isEnabled()))) continue;
                waiting.remove(entry.getKey());
                progress = true;
                JavaPlugin plugin = entry.getKey();
                plugin.getLogger().info("Enabling " + plugin.getName());
                try { plugin.setEnabled(true); }
                catch (RuntimeException | LinkageError failure) {
                    plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
                    server.getPluginManager().disablePlugin(plugin);
                }
                enabled.add(plugin);
            }
        }
        waiting.keySet().forEach(p -> p.getLogger().severe("Could not load " + p.getName() + ": missing dependency"));
    }

    /** Disables the plug-ins in reverse order and saves the world and the players who joined. */
    public void stop() {
        for (Player player : server.getOnlinePlayers()) Console.run("quit " + player.getName());
        for (JavaPlugin plugin : enabled.reversed()) {
            if (plugin.isEnabled()) plugin.getLogger().info("Disabling " + plugin.getName());
            server.getPluginManager().disablePlugin(plugin);
        }
        List<String> blocks = new ArrayList<>();
        World world = server.getWorlds().get(0);
        for (int[] p : world.positions()) {
            BlockData data = world.data(p[0], p[1], p[2]);
            blocks.add(p[0] + " " + p[1] + " " + p[2] + " " + data.getMaterial()
                    + " " + (data instanceof Directional d ? d.getFacing() : "-")
                    + " " + (data instanceof Chest c ? c.getType() : "-"));
        }
        List<String> players = new ArrayList<>();
        server.known.forEach((id, name) -> players.add(id + " " + name + (server.ops.contains(id) ? " op" : "")));
        try {
            Files.createDirectories(run);
            Files.write(run.resolve("world.txt"), blocks);
            Files.write(run.resolve("players.txt"), players);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load() throws IOException {
        World world = server.getWorlds().get(0);
        if (Files.isRegularFile(run.resolve("world.txt"))) for (String line : Files.readAllLines(run.resolve("world.txt"))) {
            String[] f = line.split(" ");
            Block block = world.getBlockAt(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
            BlockData data = Material.valueOf(f[3]).createBlockData();
            if (data instanceof Directional d) d.setFacing(BlockFace.valueOf(f[4]));
            if (data instanceof Chest c) c.setType(Chest.Type.valueOf(f[5]));
            block.setBlockData(data);
        }
        if (Files.isRegularFile(run.resolve("players.txt"))) for (String line : Files.readAllLines(run.resolve("players.txt"))) {
            String[] f = line.split(" ");
            server.known.put(UUID.fromString(f[0]), f[1]);
            if (f.length > 2) server.ops.add(UUID.fromString(f[0]));
        }
    }
}
