/*
 * Checks the locks panel that /vlock and /chestbuddy open, the inventory view that players joining
 * with "old-client" get instead, and the "chest-buddy" entry in the player menu. Panel buttons are
 * pressed with "click <id>", text fields with "input <id> <text>", and names chosen with "pick".
 * In the chest view the same actions are addressed by slot number. One test runs the core without
 * its player picker through a system property, which it clears in finally so the following tests
 * get the full core.
 */
package at.pelnolin.vystormlocks;

import static at.pelnolin.vystormlocks.Host.saw;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The locks panel, the chest view old clients get, and the player menu entry. */
class MenuTest {
    @TempDir
    Path run;

    /**
     * Id of bob's button in the buddy list: "buddy-" plus his UUID.
     */
    static final String BOB = "buddy-" + Host.id("bob");

    /**
     * Unprotecting asks for "confirm" before the panel shows the container unlocked. A 2-character
     * password is refused as with /vlock password. Removing a buddy from the list also needs a
     * confirm. The "hub" button leads to the menu entry, and /chestbuddy opens only the buddies
     * section.
     */
    @Test
    void thePanelManagesTheAimedContainerAndTheBuddies() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob");
            assertTrue(saw(host.run("alice /vlock"), "[alice]   Look at a container to manage its lock."));
            host.run("alice place chest 1 64 0", "alice look 1 64 0", "alice /vlock", "alice click unprotect");
            assertTrue(saw(host.run("alice confirm"), "[alice]   This container is not locked."));
            assertTrue(saw(host.run("alice click protect"), "[alice]   Locked by alice, without a password."));
            assertTrue(saw(host.run("alice input password ab"), "[alice] A password needs 3 to 64 characters."));
            assertTrue(saw(host.run("alice input password secret"), "[alice]   Locked by alice, with a password."));
            assertTrue(saw(host.run("alice click clear-password"), "[alice] Password removed."));
            assertTrue(saw(host.run("alice click add-buddy"), "[alice] Players: bob"));
            assertTrue(saw(host.run("alice pick bob"), "[alice]   [" + BOB + "] bob - Click to remove."));
            assertTrue(saw(host.run("alice click " + BOB), "[alice] Remove bob from your chest buddies?"));
            assertTrue(saw(host.run("alice confirm"), "[alice] bob is no longer your chest buddy."));
            assertTrue(saw(host.run("alice click hub"), "[alice] [locks] Locks (BUILDING) - Lock containers and manage chest buddies."));
            List<String> buddies = host.run("alice /chestbuddy");
            assertTrue(saw(buddies, "[alice] -- Chest buddies (0) --"), buddies.toString());
            assertFalse(saw(buddies, "-- Container --"));
        }
    }

    /**
     * Bob does not own the chest, so his panel offers only the unlock input and no unprotect
     * button; a correct unlock lets him open it.
     */
    @Test
    void othersGetOnlyTheUnlockInput() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "alice place chest 1 64 0", "alice look 1 64 0", "alice /vlock password secret",
                    "bob look 1 64 0");
            List<String> panel = host.run("bob /vlock");
            assertTrue(saw(panel, "[bob]   [unlock] Unlock with password: <The container's password>"), panel.toString());
            assertFalse(saw(panel, "[unprotect]"));
            assertTrue(saw(host.run("bob input unlock nope"), "[bob] Wrong password."));
            host.run("bob input unlock secret");
            assertTrue(saw(host.run("bob open 1 64 0"), "[bob] (open: chest)"));
        }
    }

    /**
     * Without the picker, add-buddy asks for a typed name instead of listing players, and the
     * answer adds the buddy directly.
     */
    @Test
    void aCoreWithoutThePlayerPickerAsksForTheName() {
        System.setProperty("vystorm.core.without", "player-picker");
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "alice /vlock");
            List<String> asked = host.run("alice click add-buddy");
            assertTrue(saw(asked, "[alice] Player name:"), asked.toString());
            assertFalse(saw(asked, "Players:"));
            List<String> added = host.run("alice answer bob");
            assertTrue(saw(added, "[alice] bob is now your chest buddy."), added.toString());
            assertTrue(saw(added, "[alice] -- Chest buddies (1) --"));
        } finally {
            System.clearProperty("vystorm.core.without");
        }
    }

    /**
     * Slot layout seen here: 0 shows the container, 2 switches the lock, 3 asks for a password, 4
     * removes it, 8 adds a buddy, and 9 holds the first buddy. The password is typed with
     * "answer", and unlocking through slot 2 needs a confirm.
     */
    @Test
    void oldClientsGetTheChestView() {
        try (Host host = new Host(run)) {
            host.run("join alice old-client", "join bob", "alice place chest 1 64 0", "alice look 1 64 0");
            List<String> view = host.run("alice /vlock");
            assertTrue(saw(view, "[alice] (open: Locks)"), view.toString());
            assertTrue(saw(view, "[alice]   slot 0: Container - Locked by alice, without a password."));
            host.run("alice click 3");
            assertTrue(saw(host.run("alice answer secret"), "[alice]   slot 4: Remove password"));
            assertTrue(saw(host.run("alice click 4"), "[alice] Password removed."));
            host.run("alice click 2");
            assertTrue(saw(host.run("alice confirm"), "[alice]   slot 2: Lock"));
            assertTrue(saw(host.run("alice click 2"), "[alice] This container is now locked to you."));
            assertTrue(saw(host.run("alice click 8"), "[alice] Players: bob"));
            assertTrue(saw(host.run("alice pick bob"), "[alice]   slot 9: bob - Click to remove bob."));
        }
    }

    /**
     * max-buddies is raised to 40 so that 37 buddies, p10 to p46, can be added. Slots 9 to 44 hold
     * 36 of them, p10 to p45, so p46 moves to a second page that slot 53 opens. The first click on
     * a buddy only arms the removal, and the second one removes it. Raw slot 60 lies past slots 0
     * to 53, yet the click is cancelled and a drag puts nothing. With 36 buddies left, one page
     * holds them all, so there is no Next page. A drag into a real chest is still allowed.
     */
    @Test
    void theChestViewPagesBuddiesRemovesOnTheSecondClickAndNeverMovesItems() {
        try (Host host = new Host(run)) {
            List<String> lines = new ArrayList<>(List.of("config VystormLocks max-buddies 40", "join alice old-client"));
            for (int n = 10; n <= 46; n++) lines.addAll(List.of("join p" + n, "alice /chestbuddy add p" + n));
            host.run(lines.toArray(String[]::new));
            List<String> first = host.run("alice /chestbuddy");
            assertTrue(saw(first, "[alice]   slot 44: p45 - Click to remove p45."), first.toString());
            assertFalse(saw(first, "p46"));
            assertTrue(saw(host.run("alice click 53"), "[alice]   slot 9: p46 - Click to remove p46."));
            assertTrue(saw(host.run("alice click 9"), "[alice]   slot 9: p46 - Click again to remove p46."));
            Player alice = Bukkit.getPlayerExact("alice");
            InventoryClickEvent below = new InventoryClickEvent(alice.getOpenInventory(), alice.getInventory(), alice, 60);
            Bukkit.getPluginManager().callEvent(below);
            assertTrue(below.isCancelled());
            assertFalse(saw(host.run("alice drag 9"), "(put stone"));
            List<String> removed = host.run("alice click 9");
            assertTrue(saw(removed, "[alice] p46 is no longer your chest buddy."), removed.toString());
            assertTrue(saw(removed, "[alice]   slot 9: p10 - Click to remove p10."));
            assertFalse(saw(removed, "Next page"));
            assertFalse(saw(host.run("alice click 49"), "(took"));
            host.run("alice close", "alice place chest 1 64 0", "alice open 1 64 0");
            assertTrue(saw(host.run("alice drag 0"), "[alice] (put stone in slot 0)"), "a drag into a chest goes through");
        }
    }

    /**
     * Adding from the player menu needs a confirm, while removing happens at once, and the entry
     * switches back to "Add". A player's own menu has no entries.
     */
    @Test
    void thePlayerMenuEntryAddsAfterAConfirmAndRemovesAtOnce() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob");
            assertTrue(saw(host.run("alice playermenu bob"), "[alice] [chest-buddy] Add bob as chest buddy"));
            assertTrue(saw(host.run("alice playermenu alice"), "[alice] == alice == (no entries)"));
            assertTrue(saw(host.run("alice playermenu bob chest-buddy"), "[alice] == Add bob as chest buddy =="));
            assertTrue(saw(host.run("alice confirm"), "[alice] bob is now your chest buddy."));
            List<String> removed = host.run("alice playermenu bob chest-buddy");
            assertTrue(saw(removed, "[alice] bob is no longer your chest buddy."), removed.toString());
            assertTrue(saw(removed, "[alice] [chest-buddy] Add bob as chest buddy"));
        }
    }
}
