/*
 * Checks how the plug-in behaves in the world through the same Host console verbs: start-up
 * against the core version, automatic locking on place, who may open or break a locked container,
 * and how explosions, pistons, fire, mobs and hoppers treat locked ones. Several tests place
 * chests at x 1 and x 2 on one row, which join into a large chest whose lock covers both halves.
 * The first test sets a system property that the core reads in place of its own version and clears
 * it again in a finally block.
 */
package at.pelnolin.vystormlocks;

import static at.pelnolin.vystormlocks.Host.saw;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, placing, opening, breaking and world damage, run through the console verbs. */
class WorldTest {
    @TempDir
    Path run;

    @Test
    void startsOnACurrentCoreAndRefusesAnOlderOne() {
        try (Host host = new Host(run)) {
            // A first start on an empty folder loads no locks and writes a default config.yml.
            assertTrue(saw(host.started, "[log VystormLocks] INFO 0 protected blocks loaded."));
            assertTrue(Files.isRegularFile(run.resolve("plugins/VystormLocks/config.yml")));
        }
        // Sets a core version below the required 0.84.0, so the plug-in must refuse to start.
        System.setProperty("vystorm.core.version", "0.83.9");
        // The old subfolder gives this start a plug-in folder of its own.
        try (Host host = new Host(run.resolve("old"))) {
            assertTrue(saw(host.started, "SEVERE Vystorm Core 0.84.0 or newer is required"));
            assertFalse(saw(host.started, "protected blocks loaded"));
            // The refused plug-in answers no commands, so /vlock is unknown to the player.
            assertTrue(saw(host.run("join alice", "alice /vlock"), "[alice] Unknown command"));
        } finally {
            // Cleared in finally, so a failed assertion does not leave the old version in place
            // for later tests in the same JVM.
            System.clearProperty("vystorm.core.version");
        }
    }

    @Test
    void placingLocksToThePlacerFirstWithAHintThenWithACount() {
        try (Host host = new Host(run)) {
            host.run("join alice");
            assertTrue(saw(host.run("alice place chest 1 64 0"), "[alice] This container is now locked to you."));
            // The first automatic lock is announced in chat; the second shows as a running count
            // on the action bar.
            assertTrue(saw(host.run("alice place barrel 3 64 0"), "[alice action bar] 2 containers locked"));
            String alice = host.run("service 1 64 0").toString();
            // The owner must be alice's id as Host.id gives it.
            assertTrue(alice.contains("isLocked=true owner=Optional[" + Host.id("alice") + "]"), alice);
        }
    }

    @Test
    void noAutomaticLockOnAJoinedHalfWithoutPermissionOrWhilePublic() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "perm bob vystormlocks.use false", "alice place chest 1 64 0",
                    "alice place chest 2 64 0", "bob place chest 5 64 5", "alice /vlock public");
            // None of these adds a lock: alice's second chest joins her first, bob lacks
            // vystormlocks.use, and alice has set /vlock public before placing at 8 64 8, so
            // status counts 1.
            assertFalse(saw(host.run("alice place chest 8 64 8"), "containers locked"));
            assertTrue(saw(host.run("console vlockadmin status"), "1 locks stored"));
        }
    }

    @Test
    void othersAreRefusedOnceWhileOwnersBuddiesAndBypassGetIn() {
        try (Host host = new Host(run)) {
            // Carol is made an operator and is the bypass case; her opening is logged under
            // bypass-open.
            host.run("join alice", "join bob", "join carol", "op carol", "alice place chest 1 64 0", "alice place chest 2 64 0");
            // The unlocked half counts as part of the locked double chest.
            List<String> refused = host.run("bob open 2 64 0", "bob open 1 64 0");
            assertTrue(saw(refused, "[bob] This container is locked by alice."));
            assertFalse(saw(refused, "(open:"));
            // Bob tries both halves, yet the refusal message must appear exactly once across the
            // two attempts.
            assertTrue(refused.stream().filter(l -> l.contains("locked by")).count() == 1, refused.toString());
            // Sneaking with a block denies only the chest's use, so the held block may still be placed.
            assertTrue(saw(host.run("bob open 1 64 0 sneak"), "[bob] (nothing opened; the held block may still be placed)"));
            assertTrue(saw(host.run("alice open 1 64 0"), "[alice] (open: Large chest)"));
            host.run("alice close", "alice /chestbuddy add bob");
            // Once alice adds bob as a buddy, the same open succeeds.
            assertTrue(saw(host.run("bob open 1 64 0"), "[bob] (open: Large chest)"));
            assertTrue(saw(host.run("carol open 1 64 0"), "[carol] (open: Large chest)"));
            assertTrue(saw(host.run("console vlockadmin history bypass-open"), "bypass-open " + Host.id("carol")));
        }
    }

    @Test
    void onlyTheOwnerBreaksAndTheLockMovesToTheRemainingHalf() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "alice place chest 1 64 0");
            // Bob may not place a chest right beside alice's locked one, nor break it.
            assertTrue(saw(host.run("bob place chest 2 64 0"), "[world] bob could not place chest"));
            host.run("alice place chest 2 64 0");
            assertTrue(saw(host.run("bob break 1 64 0"), "[world] bob could not break chest"));
            // Alice breaks the half that held the lock, and the lock is then found on the half at
            // x 2.
            host.run("alice break 1 64 0");
            assertTrue(saw(host.run("service 2 64 0"), "isLocked=true"));
        }
    }

    @Test
    void pistonsFireMobsAndExplosionsSpareLockedContainers() {
        try (Host host = new Host(run)) {
            host.run("join alice", "alice place chest 1 64 0", "alice place stone 1 64 2");
            // The explosion reaches the stone and the locked chest but destroys only the stone.
            assertTrue(saw(host.run("explode 1 64 1 3"), "[world] explosion destroyed 1 of 2 blocks: stone 1 64 2"));
            assertTrue(saw(host.run("explode 1 64 1 3 block"), "[world] explosion destroyed 0 of 1 blocks"));
            // Pistons facing the chest neither push it nor pull it.
            assertTrue(saw(host.run("piston 1 64 -1 south"), "[world] the piston did not move"));
            assertTrue(saw(host.run("piston 1 64 -2 south retract"), "[world] the piston did not move"));
            assertTrue(saw(host.run("burn 1 64 0"), "chest is there"));
            assertTrue(saw(host.run("mob 1 64 0"), "chest is there"));
        }
    }

    @Test
    void hoppersOnlyMoveBetweenOneOwnersContainersOrIntoTheUnlockedBlockTheyFeed() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "alice place chest 1 64 0", "bob place hopper 1 63 0",
                    "alice place hopper 5 63 5", "alice place chest 5 64 5");
            // A move from alice's chest into bob's hopper is refused, while a move into alice's
            // own hopper goes through.
            assertTrue(saw(host.run("hopper 1 64 0 1 63 0"), "refused"));
            assertTrue(saw(host.run("hopper 5 64 5 5 63 5"), "went through"));
            // Without vystormlocks.use, bob's chest at 5 62 5 stays unlocked, so alice's hopper
            // right above it may feed it.
            host.run("perm bob vystormlocks.use false", "bob place chest 5 62 5");
            assertTrue(saw(host.run("hopper 5 63 5 5 62 5"), "went through"));
            // Bob's hopper at 1 63 0 does not sit above the unlocked chest, so moving into that
            // chest is refused, while moving out of the unlocked chest into the hopper goes
            // through.
            assertTrue(saw(host.run("hopper 1 63 0 5 62 5"), "refused"));
            assertTrue(saw(host.run("hopper 5 62 5 1 63 0"), "went through"));
            // Bob's second chest sits beside his first, and moves from alice's hoppers into either
            // one still go through.
            host.run("bob place chest 6 62 5", "alice place hopper 6 63 5");
            assertTrue(saw(host.run("hopper 5 63 5 5 62 5"), "went through"));
            assertTrue(saw(host.run("hopper 6 63 5 6 62 5"), "went through"));
        }
    }

    @Test
    void aDestroyedLockedHalfPassesItsLockToTheSurvivingHalfOneTickLater() {
        try (Host host = new Host(run)) {
            // With lock-explosions denied and no area given, the explosion at the locked half
            // destroys it; the lock is then on x 2 and no longer on x 1.
            host.run("join alice", "alice place chest 1 64 0", "alice place chest 2 64 0", "flag lock-explosions deny");
            assertTrue(saw(host.run("explode 1 64 0 0"), "destroyed 1 of 1 blocks"));
            assertTrue(saw(host.run("service 2 64 0"), "isLocked=true"));
            assertTrue(saw(host.run("service 1 64 0"), "isLocked=false"));
        }
    }

    @Test
    void joiningDeliversBuddyNoticesAndQuittingDropsUnlocks() {
        try (Host host = new Host(run)) {
            // Bob has joined once and is offline when alice adds him, so the buddy notice waits
            // for his next join.
            host.run("join bob", "quit bob", "join alice", "join carol", "alice place chest 1 64 0", "alice look 1 64 0",
                    "alice /vlock password secret", "alice /chestbuddy add bob");
            assertTrue(saw(host.run("join bob"), "[bob] alice added you as a chest buddy."));
            host.run("carol look 1 64 0", "carol /vlock unlock secret");
            assertTrue(saw(host.run("carol open 1 64 0"), "(open: chest)"));
            // Quitting drops carol's password unlock, so after rejoining she is refused again and
            // pointed to /vlock unlock.
            host.run("quit carol", "join carol");
            assertTrue(saw(host.run("carol open 1 64 0"), "[carol] This container is locked by alice. Use /vlock unlock"));
        }
    }
}
