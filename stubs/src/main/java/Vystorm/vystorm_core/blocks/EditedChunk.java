// Core replacement: a bulk edit's changed cells in one chunk (before and after), and the fill verb.
package Vystorm.vystorm_core.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.command.CommandSender;

public final class EditedChunk {
    private final World world;
    private final int chunkX, chunkZ;
    private final List<int[]> cells = new ArrayList<>();
    private final List<BlockData> before = new ArrayList<>(), after = new ArrayList<>();

    private EditedChunk(World world, int chunkX, int chunkZ) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public World world() { return world; }
    public int chunkX() { return chunkX; }
    public int chunkZ() { return chunkZ; }
    public int size() { return cells.size(); }
    public int x(int i) { return cells.get(i)[0]; }
    public int y(int i) { return cells.get(i)[1]; }
    public int z(int i) { return cells.get(i)[2]; }
    public BlockData before(int i) { return before.get(i); }
    public BlockData after(int i) { return after.get(i); }

    /** Console verb: fill x1 y1 z1 x2 y2 z2 material[:facing], chunk by chunk, in the first world. */
    public static void fill(List<String> args) {
        CommandSender console = Bukkit.getConsoleSender();
        if (args.size() != 7) {
            console.sendMessage("Usage: fill <x1 y1 z1> <x2 y2 z2> <material>[:facing]");
            return;
        }
        int[] p = args.subList(0, 6).stream().mapToInt(Integer::parseInt).toArray();
        String[] spec = args.get(6).toUpperCase(Locale.ROOT).split(":");
        Material material = Material.valueOf(spec[0]);
        BlockFace facing = spec.length > 1 ? BlockFace.valueOf(spec[1]) : null;
        int x1 = Math.min(p[0], p[3]), y1 = Math.min(p[1], p[4]), z1 = Math.min(p[2], p[5]);
        int x2 = Math.max(p[0], p[3]), y2 = Math.max(p[1], p[4]), z2 = Math.max(p[2], p[5]);
        World world = Bukkit.getWorlds().get(0);
        int changed = 0;
        for (int cx = x1 >> 4; cx <= x2 >> 4; cx++) {
            for (int cz = z1 >> 4; cz <= z2 >> 4; cz++) {
                EditedChunk chunk = new EditedChunk(world, cx, cz);
                for (int x = Math.max(x1, cx << 4); x <= Math.min(x2, (cx << 4) + 15); x++) {
                    for (int z = Math.max(z1, cz << 4); z <= Math.min(z2, (cz << 4) + 15); z++) {
                        for (int y = y1; y <= y2; y++) chunk.edit(world.getBlockAt(x, y, z), material, facing);
                    }
                }
                if (chunk.size() > 0) Bukkit.getPluginManager().callEvent(new BlocksEditedEvent(chunk));
                changed += chunk.size();
            }
        }
        console.sendMessage("fill changed " + changed + " cells");
    }

    /** Sets one cell and records it when its data changed. */
    private void edit(Block block, Material material, BlockFace facing) {
        BlockData was = block.getBlockData();
        BlockData data = material.createBlockData();
        if (facing != null && data instanceof Directional directional) directional.setFacing(facing);
        block.setBlockData(data);
        BlockData now = block.getBlockData();
        if (was.toString().equals(now.toString())) return;
        cells.add(new int[] {block.getX(), block.getY(), block.getZ()});
        before.add(was);
        after.add(now);
    }
}
