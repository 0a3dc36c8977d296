package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class LockStore {
    /** Writes one YAML file atomically; the plug-in passes the core's data files writer. */
    @FunctionalInterface
    interface Writer { void write(Path file, YamlConfiguration yaml) throws IOException; }

    final Path file;
    final Writer files;
    final Logger logger;
    /** Appends a line per lock action beside the file. */
    final LockHistory history;
    /** The parts this store is kept in; null while only the single file exists. */
    SplitLockStore split;
    /** Set when the whole store could not be opened: changes are refused until restore. */
    boolean recoveryRequired;
    /** Why opening the parts failed; refused changes report it. */
    String startupProblem;
    /** The last invalid record or unreadable input, or null. */
    String problem;
    /** Number of the last journal entry applied or written; every change takes the next one. */
    long sequence;
    /** Set by each change and cleared when flush takes its snapshot. */
    final AtomicBoolean dirty = new AtomicBoolean();
    /** For a candidate from readRepair, the damaged part it replaces; null for the whole store. */
    Path repairPart;
    private boolean replayed;
    private ExecutorService writer;
    private Future<?> writing = CompletableFuture.completedFuture(null);
    private volatile String failure;

    /**
     * The records of a store or part at a journal sequence. Components are whatever the creator
     * passes: snapshot() hands out copies, which the split store may change.
     */
    record Snapshot(long sequence, Map<String, Lock> locks, Map<UUID, Set<UUID>> buddies,
            Map<UUID, Set<UUID>> notices, Set<String> reserved) {}

    /**
     * Salted SHA-256 password material. An unset password is a simple (locking) lock. A positive
     * rememberMinutes turns unlocks into timed grants; guests may open it like buddies.
     */
    record Lock(UUID owner, String salt, String hash, int rememberMinutes, Set<UUID> guests) {
        Lock { guests = guests == null ? Set.of() : Set.copyOf(guests); }
        Lock(UUID owner, String salt, String hash) { this(owner, salt, hash, 0, Set.of()); }
        boolean hasPassword() { return hash != null; }
        boolean matches(String password) {
            // MessageDigest.isEqual does not stop at the first differing byte. A lock without a
            // hash never matches, even for an empty password.
            return hash != null && password != null
                    && MessageDigest.isEqual(
                    Base64.getDecoder().decode(hash),
                    digest(Base64.getDecoder().decode(salt), password));
        }

        /** Whether an unlock granted on other still holds: same owner and password material. */
        boolean sameGrant(Lock other) {
            return other != null && owner.equals(other.owner) && Objects.equals(salt, other.salt)
                    && Objects.equals(hash, other.hash);
        }

        Lock withPassword(String password) {
            // A null password makes a simple lock: salt and hash are cleared and the owner is
            // kept, as are the remember minutes and guests.
            if (password == null) return new Lock(owner, null, null, rememberMinutes, guests);
            // Each call draws a fresh 16-byte salt, so the same password gives a different hash
            // every time.
            byte[] s = new byte[16];
            new SecureRandom().nextBytes(s);
            return new Lock(owner, Base64.getEncoder().encodeToString(s),
                    Base64.getEncoder().encodeToString(digest(s, password)), rememberMinutes, guests);
        }
    }

    /**
     * The hash is SHA-256 over salt then UTF-8 password: 16 salt bytes become 24 Base64 chars, and
     * the 32-byte hash becomes 44.
     */
    static byte[] digest(byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * For example, x=10, y=-5, z=3 gives "<world-uuid>:10:-5:3".
     */
    static String key(UUID world, int x, int y, int z) { return world + ":" + x + ":" + y + ":" + z; }

    /** Only keys exactly as key() writes them are valid, so "w:+1:2:3" is not. */
    static boolean validKey(String key) {
        String[] p = key.split(":");
        try {
            return p.length == 4 && key.equals(key(UUID.fromString(p[0]),
                    Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])));
        } catch (IllegalArgumentException invalid) { return false; }
    }

    private final Map<String, Lock> locks = new HashMap<>();
    private final Map<UUID, Set<UUID>> buddies = new HashMap<>();
    /** Per player, the owners who added him as a buddy and whose notice he has not seen yet. */
    private final Map<UUID, Set<UUID>> notices = new HashMap<>();
    /** Public containers, which automatic and manual protection leave alone. */
    private final Set<String> reserved = new HashSet<>();

    /** Loads the file, or its .last-good copy when the file is missing or broken, then its journal. */
    LockStore(Path file, Writer files, Logger logger) {
        this(file, files, logger, true);
    }

    /** With load false the store starts empty and reads nothing. */
    LockStore(Path file, Writer files, Logger logger, boolean load) {
        this.file = file;
        this.files = files;
        this.logger = logger;
        history = new LockHistory(file, logger);
        if (!load) return;
        // A missing file leaves the store empty, and the first save creates it. A file that exists
        // but cannot be read, with no readable copy either, makes the store require recovery.
        for (Path source : List.of(file, SplitLockStore.backup(file))) {
            if (!Files.exists(source)) continue;
            problem = null;
            try { loadRecords(readYaml(source)); } catch (IOException e) { problem = e.getMessage(); }
            if (problem == null) break;
            if (logger != null) logger.warning("Cannot read " + source + ": " + problem);
            replace(new Snapshot(0, Map.of(), Map.of(), Map.of(), Set.of()));
        }
        recoveryRequired = problem != null;
        if (!recoveryRequired) replayJournal();
    }

    /** Reads a YAML file; a syntax error becomes an IOException naming its line and column. */
    static YamlConfiguration readYaml(Path file) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        try { yaml.load(file.toFile()); }
        catch (InvalidConfigurationException e) {
            throw new IOException(file + ": " + YamlCheck.describe(e.getMessage()), e);
        }
        return yaml;
    }

    /** Adds the records of a file; an invalid record is skipped and named in problem. */
    void loadRecords(YamlConfiguration yaml) {
        sequence = yaml.getLong("journal-sequence");
        records(yaml);
    }

    private void records(YamlConfiguration yaml) {
        ConfigurationSection l = yaml.getConfigurationSection("locks");
        if (l != null) for (String key : l.getKeys(false)) {
            ConfigurationSection s = l.getConfigurationSection(key);
            if (s == null) continue;
            try {
                // This turns save's '|' back into ':' so keys match key(). Both sides must change
                // together. A missing or bad owner throws and skips only this entry, as does a key
                // that key() would not write.
                if (!validKey(key.replace('|', ':'))) throw new IllegalArgumentException(key);
                locks.put(key.replace('|', ':'), new Lock(UUID.fromString(s.getString("owner", "")),
                        s.getString("salt"), s.getString("hash"), s.getInt("remember-minutes", 0),
                        s.getStringList("guests").stream().map(UUID::fromString).collect(Collectors.toSet())));
            } catch (IllegalArgumentException invalid) { problem = "Invalid lock " + key; }
        }
        players(yaml, "buddies", buddies);
        players(yaml, "notices", notices);
        for (String key : yaml.getStringList("public-containers")) {
            if (validKey(key)) reserved.add(key); else problem = "Invalid public container " + key;
        }
    }

    /** Reads one player id list per player under root; an empty list drops the player's set. */
    private void players(YamlConfiguration yaml, String root, Map<UUID, Set<UUID>> target) {
        ConfigurationSection b = yaml.getConfigurationSection(root);
        if (b != null) for (String owner : b.getKeys(false)) {
            try {
                Set<UUID> set = new LinkedHashSet<>();
                for (String id : b.getStringList(owner)) set.add(UUID.fromString(id));
                // One bad id drops this owner's whole list. Empty lists are not kept.
                if (!set.isEmpty()) target.put(UUID.fromString(owner), set);
                else target.remove(UUID.fromString(owner));
            } catch (IllegalArgumentException invalid) { problem = "Invalid " + root + " of " + owner; }
        }
    }

    /**
     * Applies the journal entries numbered above sequence, in order. An entry that cannot be read
     * stops the replay and makes the store require recovery.
     */
    void replayJournal() {
        if (!Files.isDirectory(SplitLockStore.journal(file))) return;
        try (Stream<Path> entries = Files.list(SplitLockStore.journal(file))) {
            for (Path entry : entries.filter(path -> path.toString().endsWith(".entry")).sorted().toList()) {
                String name = entry.getFileName().toString();
                if (!name.matches("[0-9]{20}\\.entry")) throw new IOException("Malformed journal entry " + entry);
                long number = Long.parseLong(name.substring(0, 20));
                if (number <= sequence) continue;
                YamlConfiguration change = readYaml(entry);
                records(change);
                change.getStringList("removed").forEach(locks::remove);
                change.getStringList("released").forEach(reserved::remove);
                if (problem != null) throw new IOException(problem + " in " + entry);
                sequence = number;
                replayed = true;
            }
        } catch (IOException | RuntimeException e) {
            recoveryRequired = true;
            problem = "Cannot replay " + SplitLockStore.journal(file) + ": " + e.getMessage();
            if (logger != null) logger.severe(problem);
        }
    }

    /** Whether the journal replay changed records that the file does not hold yet. */
    boolean pending() { return replayed; }

    void merge(Snapshot records) {
        locks.putAll(records.locks());
        buddies.putAll(records.buddies());
        notices.putAll(records.notices());
        reserved.addAll(records.reserved());
    }

    private void replace(Snapshot records) {
        locks.clear();
        buddies.clear();
        notices.clear();
        reserved.clear();
        merge(records);
    }

    /** Copies of the records; the id sets are shared because changes replace them instead. */
    Snapshot snapshot() {
        return new Snapshot(sequence, new HashMap<>(locks), new HashMap<>(buddies), new HashMap<>(notices),
                new HashSet<>(reserved));
    }

    Optional<Lock> get(String key) { return Optional.ofNullable(locks.get(key)); }
    int size() { return locks.size(); }
    Set<String> keys() { return Set.copyOf(locks.keySet()); }

    /** Locked keys in a chunk; shifting by 4 turns block into chunk coordinates. */
    List<String> keysIn(UUID world, int chunkX, int chunkZ) {
        return locks.keySet().stream().filter(key -> {
            String[] p = key.split(":");
            return p[0].equals(world.toString()) && Integer.parseInt(p[1]) >> 4 == chunkX
                    && Integer.parseInt(p[3]) >> 4 == chunkZ;
        }).toList();
    }

    /**
     * Every change is journaled in its part at once and then applied in memory; flush saves the
     * parts later. If journaling throws, nothing changes.
     */
    void put(String key, Lock lock) throws IOException { change(key, lock); }
    boolean remove(String key) throws IOException {
        if (!locks.containsKey(key)) return false;
        change(key, null);
        return true;
    }

    void put(String key, Lock lock, String actor, String action) throws IOException {
        put(key, lock);
        history.add(action, actor, key);
    }

    boolean remove(String key, String actor) throws IOException {
        if (!remove(key)) return false;
        history.add("unprotect", actor, key);
        return true;
    }

    boolean reserved(String key) { return reserved.contains(key); }

    /** Marks keys public, or releases them, after checking every part they fall in. */
    void reserve(List<String> keys, boolean keepPublic) throws IOException {
        for (String key : keys) check(part(key));
        for (String key : keys) {
            if (reserved.contains(key) == keepPublic) continue;
            YamlConfiguration entry = new YamlConfiguration();
            entry.set(keepPublic ? "public-containers" : "released", List.of(key));
            journal(part(key), entry);
            if (keepPublic) reserved.add(key); else reserved.remove(key);
        }
    }

    /** Adds or removes a guest on the selected locks that the selecting owner still owns. */
    void share(Map<String, Lock> selected, UUID guest, boolean grant) throws IOException {
        update(selected, lock -> {
            Set<UUID> guests = new HashSet<>(lock.guests());
            if (grant) guests.add(guest); else guests.remove(guest);
            return new Lock(lock.owner(), lock.salt(), lock.hash(), lock.rememberMinutes(), guests);
        });
    }

    /** Gives the selected locks, still held by their selected owner, to the successor. */
    void transfer(Map<String, Lock> selected, UUID successor) throws IOException {
        update(selected, lock -> new Lock(successor, lock.salt(), lock.hash(), lock.rememberMinutes(), lock.guests()));
    }

    private void update(Map<String, Lock> selected, UnaryOperator<Lock> edit) throws IOException {
        for (String key : selected.keySet()) check(part(key));
        // Keys no longer held by their selected owner leave the selection, so callers count only
        // the changed ones.
        selected.entrySet().removeIf(
                entry -> get(entry.getKey()).filter(l -> l.owner().equals(entry.getValue().owner())).isEmpty());
        for (String key : selected.keySet()) change(key, edit.apply(locks.get(key)));
    }

    /** Owners who listed the player as a guest on any of their locks. */
    Set<UUID> sharedBy(UUID guest) {
        return locks.values().stream().filter(lock -> lock.guests().contains(guest)).map(Lock::owner)
                .collect(Collectors.toSet());
    }

    /** Lock count per owner. */
    Map<UUID, Integer> owners() {
        Map<UUID, Integer> result = new HashMap<>();
        locks.values().forEach(lock -> result.merge(lock.owner(), 1, Integer::sum));
        return result;
    }

    int count(UUID owner) { return (int) locks.values().stream().filter(lock -> lock.owner().equals(owner)).count(); }

    Set<UUID> buddies(UUID owner) { return Collections.unmodifiableSet(buddies.getOrDefault(owner, Set.of())); }
    boolean isBuddy(UUID owner, UUID player) { return buddies.getOrDefault(owner, Set.of()).contains(player); }

    /** A new buddy also gets a notice, shown at his next join unless notified clears it first. */
    boolean addBuddy(UUID owner, UUID buddy) throws IOException {
        boolean added = member("buddies", buddies, owner, buddy, true);
        if (added) member("notices", notices, buddy, owner, true);
        return added;
    }

    boolean removeBuddy(UUID owner, UUID buddy) throws IOException {
        if (!member("buddies", buddies, owner, buddy, false)) return false;
        notified(owner, buddy);
        return true;
    }

    /** A copy of the owners whose notice the player has not seen, so callers may clear them meanwhile. */
    Set<UUID> notices(UUID player) { return Set.copyOf(notices.getOrDefault(player, Set.of())); }
    void notified(UUID owner, UUID buddy) throws IOException { member("notices", notices, buddy, owner, false); }

    /** Adds or removes one id of a player's buddy or notice set, journaled in players.yml. */
    private boolean member(String root, Map<UUID, Set<UUID>> target, UUID player, UUID id, boolean add)
            throws IOException {
        Set<UUID> set = new LinkedHashSet<>(target.getOrDefault(player, Set.of()));
        if (!(add ? set.add(id) : set.remove(id))) return false;
        YamlConfiguration entry = new YamlConfiguration();
        entry.set(root + "." + player, strings(set));
        journal(split == null ? file : split.players, entry);
        // Emptied sets are dropped so that save writes no empty lists.
        if (set.isEmpty()) target.remove(player); else target.put(player, set);
        return true;
    }

    private static List<String> strings(Set<UUID> ids) { return ids.stream().map(UUID::toString).toList(); }

    /** Journals one lock in its part and applies it; a null lock removes the key. */
    private void change(String key, Lock lock) throws IOException {
        YamlConfiguration entry = new YamlConfiguration();
        if (lock == null) entry.set("removed", List.of(key));
        else write(entry, "locks." + key.replace(':', '|'), lock);
        journal(part(key), entry);
        if (lock == null) locks.remove(key); else locks.put(key, lock);
    }

    private Path part(String key) { return split == null ? file : split.region(key); }

    /** Refuses changes while the whole store, or the given part, awaits repair. */
    private void check(Path part) throws IOException {
        if (recoveryRequired) throw new IOException(startupProblem != null ? startupProblem
                : "Lock storage requires repair: " + problem);
        if (split != null) split.check(part);
    }

    /**
     * Writes the entry as <part>.journal/<next sequence>.entry, twenty digits so that names sort
     * by number.
     */
    private void journal(Path part, YamlConfiguration entry) throws IOException {
        check(part);
        Files.createDirectories(SplitLockStore.journal(part));
        files.write(SplitLockStore.journal(part).resolve(
                String.format(Locale.ROOT, "%020d.entry", sequence + 1)), entry);
        sequence++;
        if (split != null) split.journaled(part, sequence);
        dirty.set(true);
    }

    /** Deletes the well-named entries up to sequence, which a saved file now covers. */
    static void retireJournal(Path journal, long sequence) throws IOException {
        if (!Files.isDirectory(journal)) return;
        String last = String.format(Locale.ROOT, "%020d.entry", sequence);
        try (Stream<Path> entries = Files.list(journal)) {
            for (Path entry : entries.toList()) {
                String name = entry.getFileName().toString();
                if (name.matches("[0-9]{20}\\.entry") && name.compareTo(last) <= 0) Files.delete(entry);
            }
        }
    }

    private static void write(YamlConfiguration yaml, String path, Lock lock) {
        yaml.set(path + ".owner", lock.owner().toString());
        // Simple locks store only the owner, so they load back with a null hash.
        if (lock.hasPassword()) {
            yaml.set(path + ".salt", lock.salt());
            yaml.set(path + ".hash", lock.hash());
        }
        if (lock.rememberMinutes() > 0) yaml.set(path + ".remember-minutes", lock.rememberMinutes());
        if (!lock.guests().isEmpty()) yaml.set(path + ".guests", strings(lock.guests()));
    }

    /** The single-file layout of a snapshot, which every part uses too. */
    static YamlConfiguration yaml(Snapshot records) {
        YamlConfiguration yaml = new YamlConfiguration();
        records.locks().forEach((key, lock) -> write(yaml, "locks." + key.replace(':', '|'), lock));
        records.buddies().forEach((owner, set) -> yaml.set("buddies." + owner, strings(set)));
        records.notices().forEach((player, set) -> yaml.set("notices." + player, strings(set)));
        if (!records.reserved().isEmpty()) yaml.set("public-containers",
                records.reserved().stream().sorted().toList());
        yaml.set("journal-sequence", records.sequence());
        return yaml;
    }

    static void saveYaml(Path file, YamlConfiguration yaml) throws IOException {
        Files.createDirectories(file.getParent());
        AtomicFiles.write(file, yaml);
    }

    /** Saves through the parts, or as the single file and its copy while there are none. */
    private void save(Snapshot all, Path repaired, boolean reviewed) throws IOException {
        if (split != null) {
            split.save(all, repaired, reviewed);
            return;
        }
        YamlConfiguration yaml = yaml(all);
        Files.createDirectories(file.getParent());
        files.write(file, yaml);
        saveYaml(SplitLockStore.backup(file), yaml);
        retireJournal(SplitLockStore.journal(file), all.sequence());
    }

    /** From now on flush hands its saves to writer. */
    LockStore deferWrites(ExecutorService writer) {
        this.writer = writer;
        return this;
    }

    /**
     * Snapshots unsaved changes on the calling thread and saves them on the writer. A failure is
     * kept for saveProblem, and the next flush tries again. A transaction left unfinished is saved
     * too, since a save finishes it first.
     */
    void flush() {
        if (!dirty.getAndSet(false) && (split == null || !split.pendingTransaction())) return;
        Snapshot snapshot = snapshot();
        Runnable save = () -> {
            try {
                save(snapshot, null, false);
                failure = null;
            } catch (IOException | RuntimeException e) {
                dirty.set(true);
                if (failure == null && logger != null) logger.warning("Cannot save locks: " + e);
                failure = "Cannot save locks: " + e.getMessage();
            }
        };
        if (writer == null) save.run(); else writing = writer.submit(save);
    }

    /** Flushes, then waits for the writer to finish and shuts it down. */
    void close() {
        flush();
        if (writer == null) return;
        writer.shutdown();
        try { writer.awaitTermination(1, TimeUnit.MINUTES); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The failed save, else the damaged parts or an unfinished transaction; null when all is saved. */
    String saveProblem() {
        String status = split == null ? null : split.status();
        return failure != null ? failure : status;
    }

    boolean recoveryRequired() { return recoveryRequired || split != null && split.hasDamage(); }
    boolean recoveryRequired(String key) { return recoveryRequired || split != null && split.blocked(key); }

    /**
     * Reads the repair candidate: the damaged part's .repaired.yml, or locks.repaired.yml beside
     * the single file when the whole store could not be opened.
     */
    LockStore readRepair() throws IOException {
        Path part = recoveryRequired || split == null ? null : split.partToRepair();
        if (part == null && !recoveryRequired) throw new IOException("Lock storage needs no repair.");
        LockStore candidate = new LockStore(SplitLockStore.repairPath(part == null ? file : part),
                files, logger, false);
        candidate.repairPart = part;
        candidate.loadRecords(readYaml(candidate.file));
        if (candidate.problem != null) throw new IOException(candidate.problem + " in " + candidate.file);
        if (part != null) split.validate(part, candidate.snapshot());
        return candidate;
    }

    /**
     * Installs a candidate from readRepair: its part replaces that part of everything, or its
     * records replace the whole store. Everything is then saved at once.
     */
    void restore(LockStore candidate) throws IOException {
        // A deferred save still running finishes first, so two saves never overlap.
        try { writing.get(); } catch (InterruptedException | ExecutionException e) { throw new IOException(e); }
        Snapshot all = snapshot();
        Snapshot records = candidate.snapshot();
        if (candidate.repairPart != null) split.replacePart(all, candidate.repairPart, records);
        else {
            // The repaired file replaces every journal entry on disk: the save retires them and
            // later changes are numbered above them, as damage does for a part.
            sequence = SplitLockStore.lastEntry(SplitLockStore.journal(file), sequence);
            all = new Snapshot(sequence, records.locks(), records.buddies(), records.notices(), records.reserved());
        }
        // The unreadable single file is copied aside before it is overwritten.
        if (candidate.repairPart == null && split == null
                && Files.isRegularFile(file)) YamlCheck.backup(file.toFile(), logger);
        save(all, candidate.repairPart, true);
        replace(all);
        dirty.set(false);
        recoveryRequired = false;
        startupProblem = null;
        failure = null;
    }
}
