/*
 * Runs the admin command and the lock storage behind it through a booted server, typing console
 * lines in Host's verb forms and checking printed lines with saw. "console vlockadmin ..." runs
 * the admin verbs without a player. "<player> /vlockadmin ..." runs them as an opped player who
 * aims with "look". "service x y z" prints the stored lock state of a block. A second Host opened
 * on the same run folder reads what the first one saved, which the restart and damage tests depend
 * on. The last test calls SplitLockStore.open directly to check how a single legacy file is split
 * into parts.
 */
package at.pelnolin.vystormlocks;

import static at.pelnolin.vystormlocks.Host.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin command and the lock storage, run through the console verbs. */
class AdminTest {
    /**
     * The world id is the name-based UUID of "World:world"; key() and part() both build on it, so
     * lock keys and part paths in these tests point at the same world folder.
     */
    static final UUID WORLD = UUID.nameUUIDFromBytes("World:world".getBytes(StandardCharsets.UTF_8));

    /**
     * JUnit gives each test a fresh folder, so no locks or parts leak between tests, while
     * restarts inside one test share it.
     */
    @TempDir
    Path run;

    /**
     * Path of a saved part for WORLD inside the plugin's data folder; blocks such as (1, 64, 0)
     * and (3, 64, 3) are stored in "r.0.0.yml", while z = -1 falls into another part.
     */
    Path part(String name) { return run.resolve("plugins/VystormLocks/parts").resolve(WORLD.toString()).resolve(name); }
    static String key(int x, int y, int z) { return LockStore.key(WORLD, x, y, z); }

    /**
     * A transfer typed on the console applies at once, with no confirm step; afterwards bob owns
     * both locks, the history lists one transfer of 2 locks, and a find for alice counts 0.
     */
    @Test
    void statusMaterialsTransferFromTheConsoleAndHistory() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "alice place chest 1 64 0", "alice place barrel 3 64 3");
            assertTrue(saw(host.run("console vlockadmin status"), "[console] 2 locks stored. State: OK"));
            assertTrue(saw(host.run("console vlockadmin materials chest"), "[console] 1 locks would no longer be protected"));
            List<String> moved = host.run("console vlockadmin transfer alice bob");
            assertTrue(saw(moved, Host.id("alice") + " → " + Host.id("bob") + " × 2"), moved.toString());
            assertTrue(saw(host.run("service 3 64 3"), "owner=Optional[" + Host.id("bob") + "]"));
            assertTrue(saw(host.run("console vlockadmin history transfer"), "[console] × 2"));
            assertTrue(saw(host.run("console vlockadmin find alice"), "× 0"));
        }
    }

    /**
     * Builds every kind of record before the restart: a password, a 5-minute remember time, two
     * buddies (dave is offline, so his notice is stored), a guest grant for carol, and a reserved
     * chest. Bob places that chest without the use permission, so it starts unlocked. "tick 100"
     * and "wait 1" let the periodic save run, and the file check proves that a save happened
     * before the restart.
     */
    @Test
    void restartKeepsLocksPasswordsRememberMinutesGuestsBuddiesNoticesAndReservations() throws IOException {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "join carol", "join dave", "quit dave", "join erin", "op erin",
                    "alice place chest 1 64 0", "alice look 1 64 0", "alice /vlock password secret",
                    "alice /vlock remember 5", "alice /chestbuddy add bob", "alice /chestbuddy add dave",
                    "alice /vlock select", "alice /vlock grant carol", "perm bob vystormlocks.use false",
                    "bob place chest 3 64 3", "erin look 3 64 3", "erin /vlockadmin reserve", "tick 100", "wait 1");
            assertTrue(Files.readString(part("r.0.0.yml")).contains(Host.id("alice").toString()), "flushed every 100 ticks");
            host.restart();
            // Dave's pending notice survived the restart and is shown at his next join.
            assertTrue(saw(host.run("join dave"), "[dave] alice added you as a chest buddy."));
            host.run("join alice", "join bob", "join carol", "join frank");
            assertTrue(saw(host.run("bob open 1 64 0"), "[bob] (open: chest)"));
            assertTrue(saw(host.run("carol open 1 64 0"), "[carol] (open: chest)"));
            // Frank has no grant; the password and the 5-minute remember time both came back from
            // disk.
            assertTrue(saw(host.run("frank look 1 64 0", "frank /vlock unlock secret"), "[frank] Unlocked for 5 minutes."));
            assertTrue(saw(host.run("alice look 3 64 3", "alice /vlock on"), "[alice] This container is reserved as public."));
        }
    }

    /**
     * A player's transfer only previews its count until "confirm". With a radius of 10, only the
     * chest at (1, 64, 0) is in range of carol, so the one at (100, 64, 100) stays alice's. The
     * console has no location, so a radius is refused there.
     */
    @Test
    void aPlayersTransferWaitsForConfirmAndARadiusLimitsTheSelection() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join bob", "join carol", "op carol", "alice place chest 1 64 0",
                    "alice place chest 100 64 100");
            assertTrue(saw(host.run("carol /vlockadmin find alice 10"), "[carol] " + Host.id("alice") + " × 1"));
            assertTrue(saw(host.run("console vlockadmin find alice 10"), "[console] A radius requires a player location."));
            assertTrue(saw(host.run("carol /vlockadmin transfer alice bob 10"), "[carol] alice → bob × 1"));
            assertTrue(saw(host.run("service 1 64 0"), "owner=Optional[" + Host.id("alice") + "]"));
            host.run("carol confirm");
            assertTrue(saw(host.run("service 1 64 0"), "owner=Optional[" + Host.id("bob") + "]"));
            assertTrue(saw(host.run("service 100 64 100"), "owner=Optional[" + Host.id("alice") + "]"));
        }
    }

    /**
     * Alice places both containers without the use permission, so review lists 2 unlocked ones.
     * Assign gives the barrel to alice, and reserve marks the chest as public. The chest placed
     * next to it at (2, 64, 0) stays unlocked even though alice has the permission again. A second
     * reserve on the same chest toggles it back to not locked, and review counts 2 again.
     */
    @Test
    void reviewAssignAndReserveWhichTogglesAndKeepsAutomaticProtectionOff() {
        try (Host host = new Host(run)) {
            host.run("join alice", "join carol", "op carol", "perm alice vystormlocks.use false",
                    "alice place chest 1 64 0", "alice place barrel 3 64 3", "perm alice vystormlocks.use true");
            assertTrue(saw(host.run("carol /vlockadmin review"), "[carol] × 2"));
            assertTrue(saw(host.run("carol look 3 64 3", "carol /vlockadmin assign alice"), "[carol] barrel (3, 64, 3) → alice"));
            assertTrue(saw(host.run("carol look 1 64 0", "carol /vlockadmin reserve"), "[carol] This container is reserved as public."));
            host.run("alice place chest 2 64 0");
            assertTrue(saw(host.run("service 2 64 0"), "isLocked=false"));
            assertTrue(saw(host.run("carol /vlockadmin review"), "[carol] × 0"));
            assertTrue(saw(host.run("carol /vlockadmin reserve"), "[carol] This container is not locked."));
            assertTrue(saw(host.run("carol /vlockadmin review"), "[carol] × 2"));
        }
    }

    /**
     * The first Host places one lock at (1, 64, 0) in r.0.0 and two unlocked chests at z = -1,
     * which lie outside that part. Then both the part and its last-good copy are overwritten with
     * broken YAML, so there is nothing to fall back to.
     */
    @Test
    void damagedPartIsRefusedReportedAtJoinAndRestored() throws IOException {
        try (Host host = new Host(run)) {
            host.run("join alice", "alice place chest 1 64 0", "perm alice vystormlocks.use false",
                    "alice place chest 1 64 -1", "alice place chest 3 64 -1");
        }
        Files.writeString(part("r.0.0.yml"), "locks: [broken");
        Files.writeString(part("r.0.0.yml.last-good"), "locks: [broken");
        try (Host host = new Host(run)) {
            // Only the damaged part is named; the store still starts.
            assertTrue(saw(host.run("console vlockadmin status"), "r.0.0.yml requires repair"));
            host.run("join alice", "op carol");
            // Carol is opped while offline and sees the save problem when she joins.
            assertTrue(saw(host.run("join carol"), "[carol] Some locks could not be saved."));
            List<String> refused = host.run("alice open 1 64 0", "alice break 1 64 0");
            assertEquals(2, refused.stream().filter(l -> l.contains("[alice] The lock storage here needs repair")).count());
            // A hopper into a container whose part is damaged is refused, while a move between the
            // two chests at z = -1 goes through.
            assertTrue(saw(host.run("hopper 1 64 -1 1 64 0"), "refused"));
            assertTrue(saw(host.run("hopper 1 64 -1 3 64 -1"), "went through"));
            assertTrue(saw(host.run("console vlockadmin validate"), "Prepare one repaired part at a time."));
            // The repaired file sits next to the damaged part, with the part's name plus
            // ".repaired", and uses the legacy single-file layout.
            Files.writeString(part("r.0.0.repaired.yml"), LockStoreTest.legacy(key(1, 64, 0), Host.id("alice")));
            assertTrue(saw(host.run("console vlockadmin validate"), "r.0.0.repaired.yml holds 1 locks."));
            assertTrue(saw(host.run("console vlockadmin restore"), "[console] 1 locks stored. State: OK"));
            assertTrue(saw(host.run("alice open 1 64 0"), "[alice] (open: chest)"));
            assertTrue(saw(host.run("hopper 1 64 -1 1 64 0"), "went through"));
        }
    }

    /**
     * Both strings mix indentation, but in the migrated one each lock's tab-indented line follows
     * its space-indented owner line. The mixed one starts a lock's fields with a tab. The first
     * file yields 2 locks and parts, and the legacy file is left byte for byte unchanged.
     */
    @Test
    void tabIndentedFieldsUnderSeveralLocksAreMigratedButMixedIndentationIsNot() throws IOException {
        Path legacy = run.resolve("locks.yml");
        // Legacy keys are written with '|' in place of ':', as LockStoreTest.legacy does.
        String second = "  " + key(2, 64, 0).replace(':', '|') + ":\n    owner: " + Host.id("bob") + "\n";
        String tabs = LockStoreTest.legacy(key(1, 64, 0), Host.id("alice")) + "\tmaterial: chest\n" + second + "\tmaterial: chest\n";
        Files.writeString(legacy, tabs);
        LockStore store = SplitLockStore.open(legacy, AtomicFiles::write, null);
        assertEquals(2, store.size());
        assertTrue(Files.isRegularFile(run.resolve("parts/players.yml")));
        assertEquals(tabs, Files.readString(legacy));

        Path mixed = run.resolve("mixed/locks.yml");
        Files.createDirectories(mixed.getParent());
        Files.writeString(mixed, "locks:\n  " + key(1, 64, 0).replace(':', '|') + ":\n\tmaterial: chest\n    owner: " + Host.id("alice") + "\n");
        // An ambiguous file asks for recovery and creates no parts folder, so a later fixed file
        // can still be migrated.
        assertTrue(SplitLockStore.open(mixed, AtomicFiles::write, null).recoveryRequired());
        assertFalse(Files.exists(run.resolve("mixed/parts")));
    }
}
