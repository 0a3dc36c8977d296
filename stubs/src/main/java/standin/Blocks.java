// Stand-in server: block data of the stand-in materials, block states, container inventories and
// the joining of two chests into a double chest.
package standin;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Creates block data for the listed materials and keeps container inventories in the world's
 * inventory map. Single inventories are keyed by the block's coordinates. A double chest's
 * inventory is keyed by "double" plus the left half's coordinates. join pairs a chest just set in
 * the world with a single neighbour of the same material and facing on either side. partner finds
 * the other half again from the chest's type and facing. clear drops both inventory keys, closes
 * the inventories of their viewers, sets air and makes the partner single again. Console calls
 * join after placing a block and clear before removing or moving one.
 */
public final class Blocks {
    static final Set<Material> CHESTS = EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST, Material.COPPER_CHEST);
    static final Set<Material> CONTAINERS = EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST, Material.COPPER_CHEST,
            Material.BARREL, Material.SHULKER_BOX, Material.RED_SHULKER_BOX, Material.FURNACE, Material.BLAST_FURNACE,
            Material.SMOKER, Material.HOPPER, Material.DROPPER, Material.DISPENSER, Material.BREWING_STAND);

    private Blocks() {}

    private static class Plain implements BlockData {
        final Material material;

        Plain(Material material) { this.material = material; }

        @Override public Material getMaterial() { return material; }

        @Override public BlockData clone() {
            try { return (BlockData) super.clone(); }
            catch (CloneNotSupportedException impossible) { throw new IllegalStateException(impossible); }
        }

        @Override public String toString() { return material.getKey().getKey(); }
    }

    private static class Facing extends Plain implements Directional {
        BlockFace facing;

        Facing(Material material, BlockFace facing) {
            super(material);
            this.facing = facing;
        }

        @Override public BlockFace getFacing() { return facing; }
        @Override public void setFacing(BlockFace facing) { this.facing = facing; }
        @Override public String toString() { return super.toString() + " facing " + facing.name().toLowerCase(); }
    }

    private static final class ChestData extends Facing implements Chest {
        Type type = Type.SINGLE;

        ChestData(Material material) { super(material, BlockFace.NORTH); }

        @Override public Type getType() { return type; }
        @Override public void setType(Type type) { this.type = type; }
        @Override public String toString() { return super.toString() + (type == Type.SINGLE ? "" : " " + type.name().toLowerCase()); }
    }

    /** Chests carry their half, other containers a facing (hopper-like ones face down). */
    public static BlockData data(Material material) {
        if (CHESTS.contains(material)) return new ChestData(material);
        if (!CONTAINERS.contains(material) || material == Material.BREWING_STAND) return new Plain(material);
        boolean down = EnumSet.of(Material.HOPPER, Material.DROPPER, Material.DISPENSER, Material.BARREL).contains(material);
        return new Facing(material, down ? BlockFace.DOWN : BlockFace.NORTH);
    }

    public static BlockState state(Block block) {
        return CONTAINERS.contains(block.getType()) ? new Container(block) : new BlockState(block);
    }

    static BlockFace clockwise(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            case WEST -> BlockFace.NORTH;
            default -> face;
        };
    }

    /** The other half of a double chest, or null. A LEFT half's partner lies clockwise of its facing. */
    static Block partner(Block block) {
        if (!(block.getBlockData() instanceof Chest chest) || chest.getType() == Chest.Type.SINGLE) return null;
        BlockFace side = clockwise(chest.getFacing());
        if (chest.getType() == Chest.Type.RIGHT) side = clockwise(clockwise(side));
        Block other = block.getRelative(side);
        return other.getBlockData() instanceof Chest c && c.getMaterial() == chest.getMaterial()
                && c.getFacing() == chest.getFacing() && c.getType() != chest.getType() && c.getType() != Chest.Type.SINGLE
                ? other : null;
    }

    /** Joins a placed single chest with a single neighbour of the same material and facing. */
    static void join(Block block) {
        if (!(block.getBlockData() instanceof Chest chest)) return;
        BlockFace right = clockwise(chest.getFacing());
        for (BlockFace side : List.of(right, clockwise(clockwise(right)))) {
            Block other = block.getRelative(side);
            if (other.getBlockData() instanceof Chest c && c.getMaterial() == chest.getMaterial()
                    && c.getFacing() == chest.getFacing() && c.getType() == Chest.Type.SINGLE) {
                half(block, side == right ? Chest.Type.LEFT : Chest.Type.RIGHT);
                half(other, side == right ? Chest.Type.RIGHT : Chest.Type.LEFT);
                return;
            }
        }
    }

    private static void half(Block block, Chest.Type type) {
        Chest data = (Chest) block.getBlockData();
        data.setType(type);
        block.setBlockData(data);
    }

    /** Turns a block to air: its partner becomes single, its inventories go and their viewers close. */
    public static void clear(Block block) {
        Block partner = partner(block);
        World world = block.getWorld();
        for (Object key : List.of(List.of(block.getX(), block.getY(), block.getZ()), doubleKey(block, partner))) {
            Inventory gone = world.inventories().remove(key);
            if (gone == null) continue;
            for (HumanEntity viewer : List.copyOf(gone.getViewers())) if (viewer instanceof Player p) p.closeInventory();
        }
        block.setType(Material.AIR);
        if (partner != null) half(partner, Chest.Type.SINGLE);
    }

    private static Object doubleKey(Block block, Block partner) {
        if (partner == null) return List.of();
        Block left = ((Chest) block.getBlockData()).getType() == Chest.Type.LEFT ? block : partner;
        return List.of("double", left.getX(), left.getY(), left.getZ());
    }

    /** The inventory of a container: a double chest's shared one, else the block's own. */
    public static Inventory inventory(Block block) {
        Block partner = partner(block);
        World world = block.getWorld();
        if (partner != null) {
            Block left = ((Chest) block.getBlockData()).getType() == Chest.Type.LEFT ? block : partner;
            Block right = left == block ? partner : block;
            return world.inventories().computeIfAbsent(doubleKey(block, partner), key -> new Inventory(
                    () -> new DoubleChest(new Container(left), new Container(right), inventory(left)),
                    left.getLocation(), 54, "Large " + block.getType().getKey().getKey()));
        }
        return world.inventories().computeIfAbsent(List.of(block.getX(), block.getY(), block.getZ()), key -> new Inventory(
                () -> new Container(block), block.getLocation(), 27, block.getType().getKey().getKey()));
    }
}
