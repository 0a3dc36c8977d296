/*
 * Builds and drives a six-row chest menu for one lock target. draw fills the slots from the menu's
 * view of the block, and records a click handler per slot in actions and the buddy shown per slot
 * in buddySlots. click looks both up, defers to the next server tick, and checks them again before
 * acting. Buddy removal takes two clicks and is tracked by armed, and page holds the buddy page
 * shown; both survive redraws because draw reuses the same inventory and holder. Actions that
 * touch the block go through withBlock, which resolves the block again from arg and repaints while
 * the chest is still open.
 */
package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** The chest-shaped view of a lock's controls and its owner's buddies. */
final class LocksChest implements InventoryHolder {
  /**
   * Six rows of nine, with slots numbered left to right from the top: row 0 (0-8) holds the lock
   * controls, rows 1-4 hold buddies and the bottom row (45-53) holds navigation.
   */
  static final int SIZE = 54;
  static final int SLOT_INFO = 0;
  static final int SLOT_LOCK = 2;
  static final int SLOT_PASSWORD = 3;
  static final int SLOT_CLEAR = 4;
  static final int SLOT_UNLOCK = 5;
  static final int SLOT_ADD = 8;
  static final int FIRST_BUDDY = 9;
  /**
   * Four full rows starting at FIRST_BUDDY, so the buddy grid ends at 44, just before PREVIOUS at
   * 45.
   */
  static final int PAGE_SIZE = 36; // slots 9-44
  static final int PREVIOUS = 45;
  static final int BACK = 49;
  static final int NEXT = 53;

  /**
   * Returns a subList view of at most PAGE_SIZE entries; e.g. 80 entries on page 2 give start 72
   * and end min(108, 80) = 80, so 8 entries. A page past the end makes start exceed size, which
   * subList rejects, so draw clamps page before calling this.
   */
  static <T> List<T> pageEntries(List<T> entries, int page) {
    var start = page * PAGE_SIZE;
    return entries.subList(start, Math.min(start + PAGE_SIZE, entries.size()));
  }

  private final LocksMenu menu;
  private final String arg;
  /**
   * Slot to click handler, filled by put and cleared on every draw; click compares the handler it
   * captured against this map by identity to detect a redraw.
   */
  private final Map<Integer, Consumer<Player>> actions = new HashMap<>();
  private final Map<Integer, LocksMenu.Buddy> buddySlots = new HashMap<>();
  /**
   * Id of the buddy marked for removal by a first click, or null when none is armed; it survives
   * redraws and is cleared by the confirming click or by any other action.
   */
  private UUID armed;
  /**
   * Zero-based buddy page, kept across redraws and clamped in draw.
   */
  private int page;
  /**
   * Created on the first draw with this as holder, which is how click and withBlock recognise
   * their own chest.
   */
  private Inventory inventory;

  private LocksChest(LocksMenu menu, String arg) {
    this.menu = menu;
    this.arg = arg;
  }

  @Override
  public Inventory getInventory() {
    return inventory;
  }

  /** Opens the chest for {@code player} on the target resolved from {@code arg}. */
  static void open(LocksMenu menu, Player player, String arg) {
    // The resolved target replaces the raw argument, so every later block lookup, prompt and
    // reopen uses it.
    var target = menu.targetArg(player, arg);
    var chest = new LocksChest(menu, target);
    // draw must run before openInventory, since it is what creates the inventory.
    chest.draw(player);
    player.openInventory(chest.inventory);
  }

  private void draw(Player player) {
    var lang = menu.lang();
    var platform = menu.core().compat().platform();
    // Later redraws reuse the same inventory so the open view keeps showing it and its holder
    // stays this.
    if (inventory == null) {
      inventory = platform.createInventory(this, SIZE, lang.component(player, "menu.chest-title"));
    }
    // All three are reset so buttons and buddy entries from the previous render cannot linger,
    // e.g. the unprotect button after the lock was removed.
    inventory.clear();
    actions.clear();
    buddySlots.clear();
    var plugin = menu.plugin();
    var block = menu.block(player, arg);
    // The literal argument "buddies" asks the view for the buddy list only.
    var view = menu.view(player, block, LocksMenu.BUDDIES.equals(arg));

    // The lock's controls in the top row.
    if (!view.target() && !view.buddiesOnly()) {
      // With no target, the "no target" info is shown unless only buddies were asked for.
      put(
          SLOT_INFO,
          item(
              platform,
              Material.CHEST,
              lang.component(player, "menu.container"),
              lang.lines(player, "menu.no-target")),
          null);
    } else if (view.target() && view.owner() == null) {
      // A target with no owner is a free container; protecting it is offered only when manual
      // locking is on.
      put(
          SLOT_INFO,
          item(
              platform,
              Material.CHEST,
              lang.component(player, "menu.container"),
              lang.lines(player, "menu.free")),
          null);
      if (view.manual()) {
        put(
            SLOT_LOCK,
            item(
                platform,
                Material.TRIPWIRE_HOOK,
                lang.component(player, "menu.protect"),
                List.of()),
            p -> withBlock(p, b -> plugin.send(p, plugin.protect(p, b))));
      }
    } else if (view.target()) {
      // The info text is chosen as: passwords disabled gives owner-only, passwords enabled with a
      // password set gives owner-password, otherwise owner.
      put(
          SLOT_INFO,
          item(
              platform,
              Material.CHEST,
              lang.component(player, "menu.container"),
              lang.lines(
                  player,
                  !view.passwords()
                      ? "menu.owner-only"
                      : view.password() ? "menu.owner-password" : "menu.owner",
                  "owner",
                  view.owner())),
          null);
      // Players who manage the lock get unprotect and password controls; anyone else only gets the
      // unlock button, and only when passwords are enabled and a password is set.
      if (view.manages()) {
        if (view.manual()) {
          // Removal goes through a confirmation whose callback reopens this menu with the same
          // arg.
          put(
              SLOT_LOCK,
              item(
                  platform,
                  Material.BARRIER,
                  lang.component(player, "menu.unprotect"),
                  lang.lines(player, "menu.unprotect-text", "target", view.targetLabel())),
              p ->
                  withBlock(
                      p, b -> plugin.confirmRemoval(p, b, () -> menu.open(p, arg))));
        }
        if (view.passwords()) {
          // The typed text is applied through withBlock, so the block is resolved when the answer
          // arrives, not when the button was clicked.
          put(
              SLOT_PASSWORD,
              item(
                  platform,
                  Material.NAME_TAG,
                  lang.component(player, "menu.password"),
                  lang.lines(player, "menu.password-hint")),
              p ->
                  menu.prompt(
                      p,
                      "menu.password",
                      "menu.password-hint",
                      plugin.hint(p, "vlock", "password", "password"),
                      text -> withBlock(p, b -> plugin.send(p, plugin.password(p, b, text))),
                      arg));
          if (view.password()) {
            // Passing null as the password clears it.
            put(
                SLOT_CLEAR,
                item(
                    platform,
                    Material.SHEARS,
                    lang.component(player, "menu.clear-password"),
                    List.of()),
                p -> withBlock(p, b -> plugin.send(p, plugin.password(p, b, null))));
          }
        }
      } else if (view.password() && view.passwords()) {
        // The unlock prompt resolves the block when the answer arrives and sends the result of
        // plugin.unlock to the player.
        put(
            SLOT_UNLOCK,
            item(
                platform,
                Material.TRIPWIRE_HOOK,
                lang.component(player, "menu.unlock"),
                lang.lines(player, "menu.unlock-hint")),
            p ->
                menu.prompt(
                    p,
                    "menu.unlock",
                    "menu.unlock-hint",
                    plugin.hint(p, "vlock", "unlock", "password"),
                    text -> withBlock(p, b -> plugin.send(p, plugin.unlock(p, b, text))),
                    arg));
      }
    }
    // Locks are not enforced in this area.
    if (view.target() && !view.enforced()) {
      // Slot 1 is a fixed notice slot between the info and lock slots.
      put(
          1,
          item(
              platform,
              Material.PAPER,
              lang.component(player, "menu.area-inactive"),
              List.of()),
          null);
    }

    // Back returns to the main menu.
    put(
        BACK,
        item(platform, Material.COMPASS, lang.component(player, "menu.back"), List.of()),
        p -> p.performCommand("vmenu"));

    // The owner's buddies, paged. Clicking a buddy arms its removal, clicking it again removes it.
    if (view.buddiesOn()) {
      // The add-buddy button sits at the top-right of the control row.
      put(
          SLOT_ADD,
          item(
              platform,
              Material.PLAYER_HEAD,
              lang.component(player, "menu.add-buddy"),
              lang.lines(player, "menu.add-buddy-hint")),
          this::addBuddy);
      var slot = FIRST_BUDDY;
      // Index of the last page: 36 buddies give 35 / 36 = 0, 37 give 36 / 36 = 1, and an empty
      // list gives max(0, -1) / 36 = 0.
      var pages = Math.max(0, view.buddies().size() - 1) / PAGE_SIZE;
      // E.g. on page 1 with 37 buddies, removing one leaves 36, so pages drops to 0 and page is
      // clamped to 0 before pageEntries runs.
      page = Math.min(page, pages); // a removal can empty the last page
      for (var buddy : pageEntries(view.buddies(), page)) {
        var armedNow = buddy.id().equals(armed);
        // Buddy heads get no action; click finds them through buddySlots instead.
        put(
            slot,
            item(
                platform,
                armedNow ? Material.BARRIER : Material.PLAYER_HEAD,
                Component.text(buddy.name()),
                lang.lines(
                    player,
                    armedNow ? "menu.chest-buddy-armed" : "menu.chest-buddy",
                    "player",
                    buddy.name())),
            null);
        buddySlots.put(slot, buddy);
        slot++;
      }
      // The placeholder has no action and no buddySlots entry, so clicking it does nothing.
      if (view.buddies().isEmpty()) {
        put(
            FIRST_BUDDY,
            item(
                platform,
                Material.GRAY_STAINED_GLASS_PANE,
                lang.component(player, "menu.buddies-none"),
                List.of()),
            null);
      }
      if (page > 0) {
        put(
            PREVIOUS,
            item(platform, Material.ARROW, lang.component(player, "menu.previous"), List.of()),
            p -> {
              // Paging keeps armed, so an armed buddy is still shown as armed when its page comes
              // back.
              page--;
              draw(p);
            });
      }
      if (page < pages) {
        put(
            NEXT,
            item(platform, Material.ARROW, lang.component(player, "menu.next"), List.of()),
            p -> {
              page++;
              draw(p);
            });
      }
    }
  }

  /**
   * A null action leaves the slot display-only; since draw cleared actions first, no handler from
   * an earlier render remains.
   */
  private void put(int slot, ItemStack item, Consumer<Player> action) {
    inventory.setItem(slot, item);
    if (action != null) actions.put(slot, action);
  }

  /**
   * Sets italic to false only where the text does not already set it, which cancels the italic
   * style Minecraft gives custom item names and lore by default.
   */
  private static ItemStack item(
      PlatformCompatInterface platform, Material material, Component name, List<Component> lore) {
    var item = new ItemStack(material);
    platform.editMeta(item, meta -> {
      platform.displayName(meta, name.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
      platform.lore(meta, lore.stream().map(line -> line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)).toList());
    });
    return item;
  }

  /**
   * A click: a buddy is armed for removal by the first click and removed by the second, every other
   * slot runs its action. Handled on the next tick.
   */
  void click(Player player, int slot) {
    // Both are captured at click time, so the deferred task can tell whether the slot has been
    // redrawn since.
    var buddy = buddySlots.get(slot);
    var action = actions.get(slot);
    Bukkit.getScheduler()
        .runTask(
            menu.plugin().host(),
            () -> {
              // The click is dropped if the player has left or no longer has menu access by the
              // time the task runs.
              if (!player.isOnline() || !menu.access(player)) return;
              // Ignore the click if the view changed since it was delivered.
              if (player.getOpenInventory().getTopInventory().getHolder() != this
                  || !Objects.equals(buddy, buddySlots.get(slot))
                  || action != actions.get(slot)) {
                return;
              }
              // The first click arms the buddy and the second click on the same id removes it and
              // disarms. Clicking a different buddy re-arms to that one, and the redraw shows the
              // armed entry as a barrier.
              if (buddy != null) {
                if (buddy.id().equals(armed)) {
                  armed = null;
                  menu.plugin().send(player, menu.plugin().removeBuddy(player, buddy.id(), buddy.name()));
                } else {
                  armed = buddy.id();
                }
                draw(player);
                return;
              }
              // Empty and display-only slots do nothing.
              if (action == null) return;
              armed = null; // any other action cancels an armed removal
              action.accept(player);
            });
  }

  /**
   * The block is looked up again from arg at call time, so an action that runs after a prompt sees
   * the current block. A null block sends the no-target message and still repaints.
   */
  private void withBlock(Player player, Consumer<Block> action) {
    var block = menu.block(player, arg);
    if (block == null) {
      menu.lang().send(player, "no-target");
    } else {
      action.accept(block);
    }
    // Repaint if this chest is still open.
    if (player.isOnline() && player.getOpenInventory().getTopInventory().getHolder() == this) {
      draw(player);
    }
  }

  /** Adds a buddy through the core's player picker when available, else through a prompt. */
  private void addBuddy(Player player) {
    // When the buddy feature is off for this player, the method returns before closing the chest.
    if (menu.plugin().off(player, Feature.BUDDIES)) return;
    // The chest is closed before the picker or chat prompt takes over.
    player.closeInventory();
    if (CoreApi.has("player-picker")) {
      try {
        LocksPicks.pickBuddy(menu, player, arg);
        return;
      } catch (LinkageError olderCore) {
        menu.plugin().getLogger().fine("Player picker not available: " + olderCore);
      }
    }
    menu.promptBuddy(player, arg);
  }
}
