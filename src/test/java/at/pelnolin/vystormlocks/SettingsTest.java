/*
 * Drives the plug-in through a Host built over the temporary folder, feeding it console verb lines
 * and checking the lines each call returns with saw. Each test follows one pattern: players join
 * and place, look at or open containers, then a config, flag or fill verb changes a setting or the
 * world, and the replies to the verbs after it show the change has taken hold in the same running
 * Host. One test closes a Host and starts a second over the same folder to see which settings the
 * start-up picks up.
 */
package at.pelnolin.vystormlocks;

import static at.pelnolin.vystormlocks.Host.saw;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Switches, the tutorial, bulk edits, placeholders and area flags, run through the console verbs. */
class SettingsTest {
    /**
     * JUnit gives each test a new empty directory, so no test sees another's config.yml or stored
     * locks.
     */
    @TempDir
    Path run;

    @Test
    void aSwitchChangedInTheEditorIsLiveAtOnce() {
        try (Host host = new Host(run)) {
            // Bob gets into alice's password-locked chest through the password and keeps it open,
            // so the switch-off below has an open inventory to act on.
            host.run("join alice", "join bob", "alice place chest 1 64 0", "alice look 1 64 0", "alice /vlock password secret",
                    "bob look 1 64 0", "bob /vlock unlock secret", "bob open 1 64 0");
            assertTrue(saw(host.run("alice tab /vlock p"), "[alice] tab: public, password"));
            // Only the output of this one config call is checked, so bob's inventory must close as
            // part of the switch change itself.
            List<String> off = host.run("config VystormLocks passwords false");
            assertTrue(saw(off, "[bob] (closed the inventory)"), off.toString());
            // While passwords are off, the subcommand drops out of completion but still answers
            // when typed, with the switched-off message rather than an unknown command.
            assertTrue(saw(host.run("alice tab /vlock p"), "[alice] tab: public"));
            assertTrue(saw(host.run("alice /vlock password other"), "[alice] This feature is switched off."));
            host.run("config VystormLocks passwords true");
            // Turning the switch back on restores the completion, so the change works in both
            // directions without a restart.
            assertTrue(saw(host.run("alice tab /vlock p"), "[alice] tab: public, password"));
        }
    }

    @Test
    void aFeatureOffThroughLocksNamesTheLocksSwitchWhileHiddenCommandsStillAnswer() {
        try (Host host = new Host(run)) {
            host.run("join alice");
            assertTrue(saw(host.run("alice tab /chestbuddy l"), "[alice] tab: list"));
            host.run("config VystormLocks chest-buddies false");
            // Switched off, list is no longer completed, yet the next step shows the command still
            // replies.
            assertFalse(saw(host.run("alice tab /chestbuddy l"), "tab: list"));
            assertTrue(saw(host.run("alice /chestbuddy list"), "[alice] This feature is switched off."));
            // With chest buddies back on but the locks.enabled master switch off, the buddy
            // command names that master switch, while /vlock gives only the generic switched-off
            // message.
            host.run("config VystormLocks chest-buddies true", "config VystormLocks locks.enabled false");
            assertTrue(saw(host.run("alice /chestbuddy list"), "[alice] This needs the Locks switch (locks.enabled) to be on."));
            assertTrue(saw(host.run("alice /vlock"), "[alice] This feature is switched off."));
        }
    }

    @Test
    void aBrokenConfigKeepsTheSettingsInMemoryOrTheLastGoodCopy() throws IOException {
        // The last-good copy sits beside config.yml; the first run moves it away and the second
        // run gets it back.
        Path folder = run.resolve("plugins/VystormLocks"), lastGood = folder.resolve("config.yml.last-good");
        try (Host host = new Host(run)) {
            host.run("join alice", "alice place chest 1 64 0", "alice look 1 64 0", "config VystormLocks passwords false");
            // Appending a flow sequence that is never closed makes config.yml fail to parse as
            // YAML.
            Files.writeString(folder.resolve("config.yml"), "passwords: [true\n", StandardOpenOption.APPEND);
            // With no last-good copy on disk, the reload can only fall back to the settings
            // already in memory.
            Files.move(lastGood, run.resolve("kept"));
            List<String> reload = host.run("config VystormLocks");
            assertTrue(saw(reload, "Active settings: last working settings in memory"), reload.toString());
            assertTrue(saw(reload, "SEVERE config.yml has a YAML error at line 38, column 1"));
            // Passwords stay off, so the in-memory settings kept the value that was set before the
            // file broke.
            assertTrue(saw(host.run("alice /vlock password secret"), "[alice] This feature is switched off."));
        }
        // Restored before the next start, so that start has to pass over the broken config.yml and
        // use this copy.
        Files.move(run.resolve("kept"), lastGood);
        try (Host host = new Host(run)) {
            assertTrue(saw(host.started, "Active settings: config.yml.last-good"));
            host.run("join alice", "alice look 1 64 0");
            // The off value for passwords now comes from the last-good copy, since config.yml
            // still fails to load.
            assertTrue(saw(host.run("alice /vlock password secret"), "[alice] This feature is switched off."));
        }
    }

    @Test
    void theTutorialShowsSwitchedOnPagesWhileUsable() {
        try (Host host = new Host(run)) {
            host.run("join alice", "config VystormLocks passwords false");
            // Only pages for switched-on features are shown: chest buddies appear and passwords do
            // not.
            List<String> shown = host.run("alice tutorial");
            assertTrue(saw(shown, "[alice] -- Chest buddies --"), shown.toString());
            assertFalse(saw(shown, "-- Passwords --"));
            // Auto-protect and manual locks going off still leaves the chest buddy page.
            host.run("config VystormLocks auto-protect false", "config VystormLocks manual-locks.enabled false");
            assertTrue(saw(host.run("alice tutorial"), "[alice] -- Chest buddies --"));
            host.run("config VystormLocks chest-buddies false");
            // With chest buddies off as well, no tutorial is offered at all.
            assertTrue(saw(host.run("alice tutorial"), "[alice] No tutorial is registered."));
        }
    }

    @Test
    void bulkEditsDropChangedLocksKeepTurnedOnesAndPassToThePartner() {
        try (Host host = new Host(run)) {
            // The chests at x 1 and x 2 form one double chest whose lock sits on x 1; the other
            // two containers are locked on their own.
            host.run("join alice", "alice place chest 1 64 0", "alice place chest 2 64 0", "alice place barrel 5 64 5",
                    "alice place chest 8 64 8");
            // Turning the lone chest east keeps its lock, replacing the barrel with stone removes
            // its lock, and replacing the locked half with stone passes its lock to the half at x
            // 2.
            host.run("fill 8 64 8 8 64 8 chest:east", "fill 5 64 5 5 64 5 stone", "fill 1 64 0 1 64 0 stone");
            assertTrue(saw(host.run("service 8 64 8"), "isLocked=true"));
            assertTrue(saw(host.run("service 5 64 5"), "isLocked=false"));
            assertTrue(saw(host.run("service 2 64 0"), "isLocked=true"));
            // Two locks remain: the turned chest and the surviving half.
            assertTrue(saw(host.run("console vlockadmin status"), "[console] 2 locks stored."));
        }
    }

    @Test
    void placeholdersAndTheContainersRankingCountLocksAndBuddies() {
        try (Host host = new Host(run)) {
            // Alice owns two locked containers, bob owns one, and bob is alice's only buddy.
            host.run("join alice", "join bob", "alice place chest 1 64 0", "alice place barrel 3 64 0", "bob place barrel 0 64 3",
                    "alice /chestbuddy add bob");
            // Alice's buddies, alice's locks and the total over both owners give 1, 2 and 2 + 1 =
            // 3.
            assertTrue(saw(host.run("placeholder alice %locks_buddies_count%/%locks_locks_count%/%locks_locks_total%"),
                    "[console] 1/2/3"));
            // Only the top one place is asked for, so bob, with a single container, is left out.
            List<String> top = host.run("ranking locks containers 1");
            assertTrue(saw(top, "[console] 1. alice 2"), top.toString());
            assertFalse(saw(top, "bob"));
        }
    }

    @Test
    void placeholdersAreEmptyAndTheRankingWithdrawnWhileTheirFeatureIsOff() {
        try (Host host = new Host(run)) {
            host.run("join alice", "alice place chest 1 64 0", "config VystormLocks chest-buddies false");
            // A placeholder whose feature is off expands to an empty string, while the lock count
            // still gives 1.
            assertTrue(saw(host.run("placeholder alice [%locks_buddies_count%] [%locks_locks_count%]"), "[console] [] [1]"));
            host.run("config VystormLocks rankings.enabled false");
            assertTrue(saw(host.run("ranking locks containers 3"), "Ranking locks containers is not offered."));
            // With rankings back on but locks.enabled off, both lock placeholders go empty and the
            // containers ranking is still withdrawn.
            host.run("config VystormLocks rankings.enabled true", "config VystormLocks locks.enabled false", "tick 20");
            assertTrue(saw(host.run("placeholder alice [%locks_locks_count%] [%locks_locks_total%]"), "[console] [] []"));
            assertTrue(saw(host.run("ranking locks containers 3"), "Ranking locks containers is not offered."));
        }
    }

    @Test
    void areaFlagsDecideWhereLocksApply() {
        try (Host host = new Host(run)) {
            // The flag's four numbers bound an x-z area; 0 0 1 1 takes in the chest at x 1, z 0,
            // so locks do not apply to it.
            host.run("join alice", "join bob", "alice place chest 1 64 0", "bob look 1 64 0", "flag container-locks deny 0 0 1 1");
            assertTrue(saw(host.run("bob open 1 64 0"), "[bob] (open: chest)"));
            assertTrue(saw(host.run("bob /vlock on"), "[bob] Locks are not enforced in this area."));
            host.run("bob close", "flag container-locks unset 0 0 1 1");
            assertTrue(saw(host.run("bob open 1 64 0"), "[bob] This container is locked by alice."));
            // The area 3..5 by -1..1 takes in the barrel at x 3, z 0 but not the one at x 0, z 3,
            // so only the first is left unlocked.
            host.run("flag auto-lock deny 3 -1 5 1");
            assertTrue(saw(host.run("alice place barrel 3 64 0"), "[alice] Not allowed here: Automatic locks"));
            assertTrue(saw(host.run("service 3 64 0"), "isLocked=false"));
            assertFalse(saw(host.run("alice place barrel 0 64 3"), "Not allowed"));
            assertTrue(saw(host.run("service 0 64 3"), "isLocked=true"));
        }
    }
}
