/*
 * Gives the plugin one interface for area-flag checks. create picks either Registered, which
 * registers eight flags with the core and answers each check at the container's location, or NONE,
 * whose defaults allow everything. Player checks use allowedOrTell and location-only checks use
 * allowed. The per-effect world protection check tries the effect's own flag first and falls back
 * to the base world flag.
 */
package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The area flags this plugin owns. Every method defaults to allow, so {@link #NONE} stands in when
 * the core has no area flags.
 */
interface LocksFlags {
  /** Allows everything. */
  LocksFlags NONE = new LocksFlags() {};

  /** May this player use container locks here? */
  default boolean containerLocks(Player player, Block container) {
    return true;
  }

  /** Are container locks enforced here? */
  default boolean enforced(Block container) {
    return true;
  }

  /** May this player's containers lock automatically here? */
  default boolean autoLock(Player player, Block container) {
    return true;
  }

  /** Is world protection of locked containers active here? */
  default boolean worldProtection(Block container) {
    return true;
  }

  /** World protection against one effect: its own flag when set, else the base flag. */
  default boolean worldProtection(Block container, String effect) {
    // The default ignores the effect, so NONE allows every effect.
    return worldProtection(container);
  }

  /** Registers the flags with the core when supported, else returns {@link #NONE}. */
  static LocksFlags create(boolean supported, Plugin plugin, API core, Lang lang) {
    // core.area() is reached only when flags are supported.
    return supported ? new Registered(plugin, core.area().flags(), lang) : NONE;
  }

  /** Flags registered at construction and queried per container. */
  final class Registered implements LocksFlags {
    private final AreaFlag containers;
    private final AreaFlag automatic;
    private final AreaFlag world;
    private final Map<String, AreaFlag> effects = new HashMap<>();

    Registered(Plugin plugin, AreaFlags flags, Lang lang) {
      // Each id maps to the language keys "area-flag.<id>" and "area-flag.<id>-desc".
      containers = register(plugin, flags, lang, "container-locks", AreaFlag.Kind.PLAYER);
      automatic = register(plugin, flags, lang, "auto-lock", AreaFlag.Kind.PLAYER);
      // The five effect flags are registered as "lock-explosions", "lock-pistons" and so on, keyed
      // in effects by the bare effect name.
      for (var effect : List.of("explosions", "pistons", "fire", "mobs", "hoppers")) {
        effects.put(
            effect, register(plugin, flags, lang, "lock-" + effect, AreaFlag.Kind.WORLD));
      }
      world = register(plugin, flags, lang, "lock-world-protection", AreaFlag.Kind.WORLD);
    }

    private static AreaFlag register(
        Plugin plugin,
        AreaFlags flags,
        Lang lang,
        String id,
        AreaFlag.Kind kind) {
      var key = "area-flag." + id;
      return flags.register(plugin, id, kind, lang.ref(key), lang.ref(key + "-desc"));
    }

    @Override
    public boolean containerLocks(Player player, Block container) {
      // Player-facing checks use allowedOrTell on the containers flag, while enforced uses plain
      // allowed on the same flag.
      return containers.allowedOrTell(player, container.getLocation());
    }

    @Override
    public boolean enforced(Block container) {
      return containers.allowed(container.getLocation());
    }

    @Override
    public boolean autoLock(Player player, Block container) {
      return automatic.allowedOrTell(player, container.getLocation());
    }

    @Override
    public boolean worldProtection(Block container, String effect) {
      try {
        // effect must be one of the five names registered in the constructor, because the map has
        // no other keys.
        return effects
            .get(effect)
            .explicit(container.getLocation())
            .orElseGet(() -> worldProtection(container));
      } catch (NoSuchMethodError olderCore) {
        // Older cores lack explicit(); fall back to the base flag.
        return worldProtection(container);
      }
    }

    @Override
    public boolean worldProtection(Block container) {
      return world.allowed(container.getLocation());
    }
  }
}
