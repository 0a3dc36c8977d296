/*
 * Opens LockStore through SplitLockStore.open on a temporary folder and checks what survives a
 * reopen. Data is stored in per-region parts under parts/<world>/r.X.Z.yml, each with a ".journal"
 * folder of numbered ".entry" files and a ".last-good" copy. The second argument of open performs
 * every file write. One test passes a lambda that throws to act as a full disk. The tests cover
 * deferred writes, journal replay after an unflushed stop, refusing and restoring a damaged part,
 * and the one-time migration of a single legacy locks.yml.
 */
package at.pelnolin.vystormlocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockStoreTest {
    /**
     * Name-based UUIDs keep the ids the same on every run.
     */
    static final UUID WORLD = UUID.nameUUIDFromBytes("world".getBytes()), ALICE = UUID.nameUUIDFromBytes("alice".getBytes()),
            BOB = UUID.nameUUIDFromBytes("bob".getBytes());
    /** A and NEAR share region r.0.0, FAR lies in r.3.3. */
    static final String A = LockStore.key(WORLD, 1, 64, 1), NEAR = LockStore.key(WORLD, 5, 64, 5),
            FAR = LockStore.key(WORLD, 2000, 64, 2000);

    /**
     * A new folder per test; reopening inside a test reads what the earlier store left there.
     */
    @TempDir Path dir;

    /**
     * Every call opens the same locks.yml path, so a second open reads the state the first one
     * wrote.
     */
    LockStore open() { return SplitLockStore.open(dir.resolve("locks.yml"), AtomicFiles::write, null); }
    Path region() { return dir.resolve("parts").resolve(WORLD.toString()).resolve("r.0.0.yml"); }
    static LockStore.Lock lock(UUID owner) { return new LockStore.Lock(owner, null, null); }
    /**
     * The single-file layout: keys use '|' in place of ':', and each lock holds an owner line
     * indented by four spaces.
     */
    static String legacy(String key, UUID owner) { return "locks:\n  " + key.replace(':', '|') + ":\n    owner: " + owner + "\n"; }

    /**
     * Counts journal entries anywhere under the folder; 0 means every change has been written into
     * its part.
     */
    long entries() throws IOException {
        try (Stream<Path> files = Files.walk(dir)) { return files.filter(f -> f.toString().endsWith(".entry")).count(); }
    }

    /**
     * Writes go through a single-thread executor, so close must finish them; the 0-entries check
     * proves it did. FAR's password is set and then cleared, so it must equal a lock without one.
     * Adding bob as a buddy stores a notice for bob naming alice. The "protect" tag passed with
     * A's put is the single history record found later.
     */
    @Test
    void restartKeepsEveryRecord() throws IOException {
        LockStore store = open().deferWrites(Executors.newSingleThreadExecutor());
        store.put(A, new LockStore.Lock(ALICE, null, null, 5, Set.of(BOB)).withPassword("secret"), ALICE.toString(), "protect");
        store.put(FAR, new LockStore.Lock(BOB, null, null, 3, Set.of(ALICE)).withPassword("pw").withPassword(null));
        store.addBuddy(ALICE, BOB);
        store.reserve(List.of(NEAR), true);
        store.close();
        assertEquals(0, entries());

        LockStore again = open();
        LockStore.Lock lock = again.get(A).orElseThrow();
        assertTrue(lock.matches("secret"));
        assertEquals(5, lock.rememberMinutes());
        assertEquals(Set.of(BOB), lock.guests());
        assertEquals(new LockStore.Lock(BOB, null, null, 3, Set.of(ALICE)), again.get(FAR).orElseThrow());
        assertTrue(again.isBuddy(ALICE, BOB));
        assertEquals(Set.of(ALICE), again.notices(BOB));
        assertTrue(again.reserved(NEAR));
        assertEquals(1, again.history.find("protect").size());
    }

    /**
     * Each change is journaled as it happens: the first put writes entry 1, and stale keeps its
     * text, which still holds A. The later changes are never flushed, yet a reopen replays them.
     * Notified clears bob's notice, and flush retires every entry.
     */
    @Test
    void journalReplaysUnsavedChangesAndSavesRetireIt() throws IOException {
        LockStore store = open();
        store.put(A, lock(ALICE));
        Path first = region().resolveSibling("r.0.0.yml.journal").resolve("00000000000000000001.entry");
        String stale = Files.readString(first);
        store.remove(A);
        // Changes journaled but never flushed, as after a crash.
        store.put(FAR, lock(BOB));
        store.addBuddy(ALICE, BOB);
        store.notified(ALICE, BOB);

        LockStore again = open();
        assertTrue(again.get(A).isEmpty());
        assertEquals(BOB, again.get(FAR).orElseThrow().owner());
        assertTrue(again.isBuddy(ALICE, BOB));
        assertTrue(again.notices(BOB).isEmpty());
        again.flush();
        assertEquals(0, entries());
        // An entry that the saved part already covers is never applied again.
        Files.writeString(first, stale);
        assertTrue(open().get(A).isEmpty());
    }

    /**
     * Both the part and its last-good copy are broken, so A's region r.0.0 cannot be read, while
     * FAR in r.3.3 stays usable. A write to NEAR in the damaged region throws. A write to FAR
     * succeeds, and flush leaves the broken file as it was.
     */
    @Test
    void damagedPartIsSkippedRefusedAndRestored() throws IOException {
        LockStore store = open();
        store.put(A, lock(ALICE));
        store.put(FAR, lock(BOB));
        store.close();
        Files.writeString(region(), "locks: [broken");
        Files.writeString(region().resolveSibling("r.0.0.yml.last-good"), "locks: [broken");

        boolean[] diskFull = {false};
        LockStore damaged = SplitLockStore.open(dir.resolve("locks.yml"), (file, yaml) -> {
            if (diskFull[0]) throw new IOException("disk full");
            AtomicFiles.write(file, yaml);
        }, null);
        assertTrue(damaged.recoveryRequired(A));
        assertFalse(damaged.recoveryRequired(FAR));
        assertNotNull(damaged.saveProblem());
        assertThrows(IOException.class, () -> damaged.put(NEAR, lock(BOB)));
        damaged.put(FAR, lock(ALICE));
        damaged.flush();
        assertEquals("locks: [broken", Files.readString(region()));
        assertThrows(IOException.class, damaged::readRepair);

        // A repaired file may only hold locks of its own region, so FAR is rejected.
        Files.writeString(region().resolveSibling("r.0.0.repaired.yml"), legacy(FAR, BOB));
        assertThrows(IOException.class, damaged::readRepair, "a lock of another region");
        Files.writeString(region().resolveSibling("r.0.0.repaired.yml"), legacy(A, BOB));
        LockStore candidate = damaged.readRepair();
        assertEquals(region(), candidate.repairPart);
        // The failing write makes restore stop halfway and report an open transaction.
        diskFull[0] = true;
        damaged.restore(candidate);
        assertTrue(damaged.saveProblem().contains("transaction"));
        diskFull[0] = false;
        // With no change pending, the next flush still finishes the transaction.
        damaged.flush();
        assertFalse(damaged.recoveryRequired());
        assertNull(damaged.saveProblem());
        damaged.put(NEAR, lock(ALICE));

        LockStore again = open();
        assertFalse(again.recoveryRequired());
        assertEquals(BOB, again.get(A).orElseThrow().owner());
        assertEquals(ALICE, again.get(NEAR).orElseThrow().owner());
        assertEquals(ALICE, again.get(FAR).orElseThrow().owner());
    }

    /**
     * Reads locks and buddies from locks.yml on the first open. After the remove and close, parts
     * exist, so a reopen must not bring A back from the legacy file.
     */
    @Test
    void legacyFileIsMigratedOnce() throws IOException {
        Path legacy = dir.resolve("locks.yml");
        Files.writeString(legacy, legacy(A, ALICE) + "buddies:\n  " + ALICE + ":\n  - " + BOB + "\n");
        LockStore store = open();
        assertEquals(ALICE, store.get(A).orElseThrow().owner());
        assertTrue(store.isBuddy(ALICE, BOB));
        store.remove(A);
        store.close();
        assertTrue(open().get(A).isEmpty(), "parts exist, so the single file is not read again");
    }

    @Test
    void unreadableLegacyFileIsNotMigratedUntilRestored() throws IOException {
        Path legacy = dir.resolve("locks.yml");
        // Two kinds of damage: an unclosed YAML sequence, and an owner that is not a UUID. With
        // the legacy file unreadable, recovery covers every region, even FAR. Nothing is migrated
        // and the file is left as it was.
        for (String broken : List.of(legacy(A, ALICE) + "    hash: [x\n", legacy(A, ALICE) + "  " + NEAR.replace(':', '|') + ":\n    owner: nobody\n")) {
            Files.writeString(legacy, broken);
            LockStore store = open();
            assertTrue(store.recoveryRequired());
            assertTrue(store.recoveryRequired(FAR));
            assertThrows(IOException.class, () -> store.put(FAR, lock(BOB)));
            assertFalse(Files.exists(dir.resolve("parts")));
            assertEquals(broken, Files.readString(legacy));
        }
        // For a legacy file, the repaired copy is named locks.repaired.yml and sits next to
        // locks.yml.
        Files.writeString(dir.resolve("locks.repaired.yml"), legacy(A, BOB));
        // Entries the repaired file replaces: a valid one and an unreadable one.
        Path journal = Files.createDirectories(dir.resolve("locks.yml.journal"));
        Files.writeString(journal.resolve("00000000000000000001.entry"), legacy(NEAR, BOB));
        Files.writeString(journal.resolve("00000000000000000002.entry"), "locks: [ broken");
        LockStore store = open();
        LockStore candidate = store.readRepair();
        // A null repairPart means the candidate replaces the whole store rather than a single
        // part. That is why the NEAR entry, journaled before the repair, is dropped along with the
        // broken one.
        assertNull(candidate.repairPart);
        store.restore(candidate);
        assertFalse(store.recoveryRequired());
        assertTrue(store.get(NEAR).isEmpty());
        store.put(FAR, lock(ALICE));
        store.close();
        LockStore again = open();
        assertFalse(again.recoveryRequired());
        assertTrue(Files.isRegularFile(region()));
        assertEquals(BOB, again.get(A).orElseThrow().owner());
        assertTrue(again.get(NEAR).isEmpty());
        assertEquals(ALICE, again.get(FAR).orElseThrow().owner());
    }
}
