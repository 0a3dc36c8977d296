/*
 * Exercises the player commands /vlock and /chestbuddy as typed by players through Host, checking
 * each reply line. Most tests place containers, then use "look" to aim a player at one, because
 * /vlock subcommands act on the aimed container. Placing with "perm <player> vystormlocks.use
 * false" leaves a container unlocked, which the tests use to build unlocked or reserved
 * containers. "config VystormLocks <key> <value>" changes a plugin setting while the server runs,
 * and "tick" and "wait" move game time and real time forward.
 */
package at.pelnolin.vystormlocks;

import static at.pelnolin.vystormlocks.Host.saw;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player commands /vlock and /chestbuddy, typed as players on the console. */
class CommandsTest {
    /**
     * A fresh folder per test, so no lock from an earlier test is on disk.
     */
    @TempDir
    Path run;

    /**
     * Alice's hopper is placed unlocked, pointing down into bob's chest at (3, 63, 0). When alice
     * locks it afterwards, info reports that output into a container owned by someone else is not
     * allowed. Removing an own lock asks for "confirm" first.
     */
    @Test
    void infoOnAndOffAnswerForTheAimedContainer() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "alice place chest 1 64 0", "alice look 1 64 0", "bob look 1 64 0",
                    "perm alice vystormlocks.use false", "alice place hopper 3 64 0 down", "perm alice vystormlocks.use true",
                    "bob place chest 3 63 0");
            assertTrue(saw(host.run("bob /vlock info"), "[bob] Owner: alice, password: no, buddies: 0."));
            assertTrue(saw(host.run("alice /vlock on"), "[alice] This container is already yours."));
            assertTrue(saw(host.run("bob /vlock on"), "[bob] This container is locked by alice."));
            assertTrue(saw(host.run("bob /vlock off"), "[bob] This container belongs to alice."));
            assertTrue(saw(host.run("alice /vlock off"), "[alice] Remove the lock from chest (1, 64, 0)?"));
            assertTrue(saw(host.run("alice confirm"), "[alice] This container is no longer locked."));
            assertTrue(saw(host.run("alice /vlock off"), "[alice] This container is not locked. Use /vlock on to lock it."));
            host.run("alice look 3 64 0");
            List<String> hopper = host.run("alice /vlock on", "alice /vlock info");
            assertTrue(saw(hopper, "[alice] This container is now locked to you."), hopper.toString());
            assertTrue(saw(hopper, "[alice] Hopper from hopper (3, 64, 0) to chest (3, 63, 0): output allowed: no."));
        }
    }

    /**
     * The admin places the barrel without the use permission, so it is unlocked before being
     * reserved. A reserved container cannot be claimed with /vlock on.
     */
    @Test
    void onRefusesReservedContainers() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join admin", "op admin", "perm admin vystormlocks.use false", "admin place barrel 0 64 3",
                    "admin look 0 64 3", "admin /vlockadmin reserve", "alice look 0 64 3");
            assertTrue(saw(host.run("alice /vlock on"), "[alice] This container is reserved as public."));
        }
    }

    /**
     * Bob closes the chest before the password changes, so the later password steps run with no
     * open view. "/vlock password" without an argument starts a typed prompt that "answer" fills.
     */
    @Test
    void passwordsUnlockAndRememberedUnlocks() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "alice place chest 1 64 0", "alice look 1 64 0", "bob look 1 64 0");
            assertTrue(saw(host.run("bob /vlock unlock secret"), "[bob] This container has no password."));
            assertTrue(saw(host.run("alice /vlock password secret"), "[alice] Password set. Others can open it with /vlock unlock <password>."));
            assertTrue(saw(host.run("bob /vlock password mine"), "[bob] This container belongs to alice."));
            assertTrue(saw(host.run("bob /vlock unlock wrong"), "[bob] Wrong password."));
            assertTrue(saw(host.run("bob /vlock unlock secret"), "[bob] Unlocked."));
            assertTrue(saw(host.run("bob open 1 64 0"), "[bob] (open: chest)"));
            host.run("bob close");
            assertTrue(saw(host.run("alice /vlock password clear"), "[alice] Password removed."));
            assertTrue(saw(host.run("alice /vlock password"), "[alice] Type: answer <text> | cancel"));
            assertTrue(saw(host.run("alice answer other"), "[alice] Password set."));
        }
    }

    /**
     * Boundary lengths: 2 and 65 characters are refused, and 3 and 64 are accepted. The remember
     * time accepts 0 to 60 minutes, so 61 is refused.
     */
    @Test
    void passwordsNeedThreeToSixtyFourCharacters() {
        try (Host host = new Host(run)) {
            host.run("join alice", "alice place chest 1 64 0", "alice look 1 64 0");
            assertTrue(saw(host.run("alice /vlock password ab"), "[alice] A password needs 3 to 64 characters."));
            assertTrue(saw(host.run("alice /vlock password " + "x".repeat(65)), "[alice] A password needs 3 to 64 characters."));
            assertTrue(saw(host.run("alice /vlock password abc"), "[alice] Password set."));
            assertTrue(saw(host.run("alice /vlock password " + "x".repeat(64)), "[alice] Password set."));
            assertTrue(saw(host.run("alice /vlock remember 61"), "[alice] minutes must be from 0 to 60."));
        }
    }

    /**
     * With a remember time set, an unlock becomes a timed grant tied to bob rather than to his
     * session, so quitting and rejoining within 5 minutes still opens the chest.
     */
    @Test
    void rememberTurnsUnlocksIntoTimedGrantsThatOutlastQuitting() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "alice place chest 1 64 0", "alice look 1 64 0", "alice /vlock password secret",
                    "bob look 1 64 0");
            assertTrue(saw(host.run("alice /vlock remember 5"), "[alice] Unlocks of this container now last 5 minutes"));
            assertTrue(saw(host.run("bob /vlock unlock secret"), "[bob] Unlocked for 5 minutes."));
            host.run("quit bob", "join bob");
            assertTrue(saw(host.run("bob open 1 64 0"), "[bob] (open: chest)"));
        }
    }

    /**
     * Bob opened the chest through the old password, and carol opened it as a buddy. A new
     * password closes only bob's view.
     */
    @Test
    void changingThePasswordClosesAViewOpenedThroughTheOldUnlock() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "join carol", "alice place chest 1 64 0", "alice look 1 64 0",
                    "alice /vlock password secret", "alice /chestbuddy add carol", "bob look 1 64 0", "bob /vlock unlock secret",
                    "bob open 1 64 0", "carol open 1 64 0");
            List<String> changed = host.run("alice /vlock password other");
            assertTrue(saw(changed, "[bob] (closed the inventory)"), changed.toString());
            assertFalse(saw(changed, "[carol] (closed"));
        }
    }

    /**
     * "/vlock select" toggles the aimed lock in the selection: two selects give 2, and a third on
     * the same barrel drops back to 1. Selecting bob's barrel is answered with the look-first
     * message. Grant and revoke act on the selection; each changed lock writes its own history
     * line, so 2 grants and 1 revoke appear. The revoke also closes the barrel view bob still had
     * open. The chest was unlocked with off and confirm, so bob can still open it without access.
     */
    @Test
    void selectedLocksAreSharedAndUnsharedWithAGuest() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "alice place chest 1 64 0", "alice place barrel 3 64 0", "bob place barrel 0 64 3");
            assertTrue(saw(host.run("alice /vlock grant bob"), "[alice] 0 locks selected."));
            host.run("alice look 1 64 0", "alice /vlock select", "alice look 3 64 0");
            assertTrue(saw(host.run("alice /vlock select"), "[alice] 2 locks selected."));
            assertTrue(saw(host.run("alice /vlock select"), "[alice] 1 locks selected."));
            host.run("alice /vlock select", "alice look 0 64 3");
            assertTrue(saw(host.run("alice /vlock select"), "[alice] Look at a container first."));
            assertTrue(saw(host.run("alice /vlock grant alice"), "[alice] You cannot add yourself."));
            assertTrue(saw(host.run("alice /vlock grant nobody"), "[alice] Unknown player: nobody."));
            assertTrue(saw(host.run("alice /vlock grant bob"), "[alice] 2 locks changed for bob; access: yes."));
            assertTrue(saw(host.run("bob open 3 64 0"), "[bob] (open: barrel)"));
            assertTrue(saw(host.run("bob /chestbuddy list"), "[bob] Shared with you by: alice"));
            host.run("alice look 3 64 0", "alice /vlock select", "alice look 1 64 0", "alice /vlock select",
                    "alice /vlock off", "alice confirm");
            List<String> revoked = host.run("alice /vlock revoke bob");
            assertTrue(saw(revoked, "[bob] (closed the inventory)"), revoked.toString());
            assertTrue(saw(revoked, "[alice] 1 locks changed for bob; access: no."), revoked.toString());
            assertTrue(saw(host.run("bob open 1 64 0"), "[bob] (open: chest)"));
            List<String> history = host.run("console vlockadmin history " + Host.id("bob"));
            assertTrue(history.stream().filter(l -> l.contains(" grant ")).count() == 2, history.toString());
            assertTrue(history.stream().filter(l -> l.contains(" revoke ")).count() == 1, history.toString());
        }
    }

    /**
     * The first tick shows the full 300 seconds of the five minutes. After two real seconds the
     * bar shows 29x. Turning public placing off ends the bar. The chest placed while it was on
     * stays unlocked, while the next one is locked.
     */
    @Test
    void publicPlacementCountsDownAndEnds() {
        try (Host host = new Host(run)) {
            host.run("join alice");
            assertTrue(saw(host.run("alice /vlock public"), "[alice] For five minutes, containers you place are not locked."));
            assertTrue(saw(host.run("tick 20"), "[alice action bar] Public placing: 300 s left"));
            assertTrue(host.run("wait 2").stream().anyMatch(l -> l.matches("\\[alice action bar] Public placing: 29\\d s left")));
            host.run("alice place chest 1 64 0");
            assertTrue(saw(host.run("alice /vlock public"), "[alice] Containers you place are locked again."));
            assertFalse(saw(host.run("tick 20"), "Public placing"));
            assertTrue(saw(host.run("alice place chest 3 64 0"), "[alice] This container is now locked to you."));
            assertTrue(saw(host.run("service 1 64 0"), "isLocked=false"));
        }
    }

    /**
     * Dave joins and quits so that he is known but offline. Tab completion offers only players who
     * are not yet buddies for add, and only current buddies for remove, matching "B" regardless of
     * case. Adding offline dave stores a notice that he sees at his next join.
     */
    @Test
    void chestBuddiesAreAddedListedSuggestedAndRemoved() {
        try (Host host = new Host(run)) {
            host.run("join dave", "quit dave", "join alice", "join bob");
            assertTrue(saw(host.run("alice tab /chestbuddy add b"), "[alice] tab: bob"));
            assertTrue(saw(host.run("alice /chestbuddy add alice"), "[alice] You cannot add yourself."));
            assertTrue(saw(host.run("alice /chestbuddy add nobody"), "[alice] Unknown player: nobody."));
            List<String> added = host.run("alice /chestbuddy add bob");
            assertTrue(saw(added, "[bob] alice added you as a chest buddy."), added.toString());
            assertTrue(saw(added, "[alice] bob is now your chest buddy."));
            assertFalse(saw(host.run("alice tab /chestbuddy add b"), "bob"));
            assertTrue(saw(host.run("alice tab /chestbuddy remove B"), "[alice] tab: bob"));
            assertTrue(saw(host.run("alice /chestbuddy add dave"), "[alice] dave is now your chest buddy."));
            assertTrue(saw(host.run("alice /chestbuddy list"), "[alice] Your chest buddies: bob, dave"));
            assertTrue(saw(host.run("join dave"), "[dave] alice added you as a chest buddy."));
            assertTrue(saw(host.run("alice /chestbuddy remove bob"), "[alice] bob is no longer your chest buddy."));
            assertTrue(saw(host.run("alice /chestbuddy remove zed"), "[alice] zed is not your chest buddy."));
        }
    }

    /**
     * With max-buddies set to 1, adding bob again reports the duplicate instead of the limit, and
     * only a new name counts against it.
     */
    @Test
    void theBuddyLimitCountsOnlyNewBuddies() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "join carol", "config VystormLocks max-buddies 1", "alice /chestbuddy add bob");
            assertTrue(saw(host.run("alice /chestbuddy add bob"), "[alice] bob is already your chest buddy."));
            assertTrue(saw(host.run("alice /chestbuddy add carol"), "[alice] You can have at most 1 chest buddies."));
        }
    }
}
