/*
 * Keeps lock data as many YAML files in a "parts" directory beside the single-file store. One
 * players.yml holds buddies and notices, and each world UUID and 512-block region gets a file for
 * its locks and public sites. open builds the owning LockStore and migrates the single file into
 * parts once. It then finishes any leftover pending transaction and loads every discovered part,
 * falling back to its .last-good copy and replaying its journal. Parts that cannot be read are
 * marked damaged and skipped by every write until a save names their repaired file. save groups a
 * whole snapshot by part and writes only parts that changed, either directly or through a .pending
 * directory that finishTransaction installs.
 */
package at.pelnolin.vystormlocks;

import at.pelnolin.vystormlocks.LockStore.Snapshot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Per-world, per-region YAML parts with explicit whole-save transactions. */
final class SplitLockStore {
    /**
     * Matches region names such as r.-1.3.yml; discover strips the .last-good, .journal and .known
     * suffixes first, so a region whose only surviving file is its backup or journal is still
     * found.
     */
    private static final Pattern REGION = Pattern.compile("r\\.-?\\d+\\.-?\\d+\\.yml");
    /**
     * The LockStore this split store feeds: loaded parts merge into it, and its sequence, dirty
     * flag, files writer and logger are shared.
     */
    private final LockStore owner;
    private final Path dir;
    final Path players;
    /**
     * True only when open found no earlier data at all; the part directory is then created by
     * initializeForWrite on the first check or save instead of at startup.
     */
    private boolean awaitingFirstWrite;
    /**
     * Set when a reviewed save published .pending but could not install it; cleared whenever
     * finishTransaction completes or finds no pending directory.
     */
    private volatile String pendingProblem;
    /**
     * preserve holds parts loaded from their backup, whose bad primary install copies aside before
     * overwriting; damaged holds parts that could not be loaded and that save skips.
     */
    private final Set<Path> preserve = new HashSet<>(), damaged = ConcurrentHashMap.newKeySet();
    /**
     * Last loaded or written content per part with its sequence zeroed, so save can tell unchanged
     * parts apart and skip them.
     */
    private final Map<Path, Snapshot> saved = new HashMap<>();
    /**
     * Parts whose state came from journal replay or a backup, mapped to the sequence reached; they
     * are rewritten on the next save even when content equals saved, and dropped once a save
     * covers that sequence.
     */
    private final Map<Path, Long> journaled = new ConcurrentHashMap<>();

    private SplitLockStore(Path dir, LockStore owner) {
        this.dir = dir;
        this.owner = owner;
        this.players = dir.resolve("players.yml");
    }

    /** Creates, opens, as well as conservatively migrates storage. */
    static LockStore open(Path legacy, LockStore.Writer files, Logger logger) {
        // The returned store exists before any file access, so every failure below can still mark
        // it as needing recovery instead of losing it.
        LockStore store = new LockStore(legacy, files, logger, false);
        Path dir = legacy.resolveSibling("parts");
        try {
            // Migration runs only while the parts directory is absent; once it exists it is the
            // sole source and the single file is no longer read.
            if (Files.notExists(dir)) {
                // With no single file, backup or journal there is nothing to migrate, so the store
                // starts empty and the directory is created lazily.
                if (Files.notExists(legacy) && Files.notExists(backup(legacy))
                        && Files.notExists(journal(legacy))) {
                    store.split = new SplitLockStore(dir, store);
                    store.split.awaitingFirstWrite = true;
                    return store;
                }
                // A path that exists but is not a regular file, such as a directory, is an error
                // rather than an empty store.
                if (!Files.notExists(legacy) && !Files.isRegularFile(legacy)) {
                    throw new IOException("Cannot read legacy file " + legacy);
                }
                LockStore old = new LockStore(legacy, files, logger);
                // Legacy data that needs recovery is only migrated when the tab repair succeeds.
                if (old.recoveryRequired()) {
                    LockStore fixed = recoverTabs(old);
                    // When the tab repair fails, the unmigrated store is returned as is and no
                    // parts directory is created.
                    if (fixed == null) return old;
                    old = fixed;
                }
                Files.createDirectories(legacy.getParent());
                // The snapshot is taken before staging so the staged save writes exactly this
                // data.
                Snapshot snapshot = old.snapshot();
                // The whole tree is written into a temporary sibling and renamed to parts at once,
                // so a crash leaves either no parts directory, and migration reruns at next start,
                // or a complete one.
                publishDirectory(dir, staged -> new SplitLockStore(staged, store).save(snapshot, null, false));
            }
            store.split = new SplitLockStore(dir, store);
            // A save interrupted after publishing .pending is completed before any part is read,
            // so loads see the installed files.
            store.split.finishTransaction();
            // discover returns a sorted set that always includes players.yml, so parts load in
            // path order.
            for (Path part : store.split.discover()) store.split.load(part);
        } catch (IOException | UncheckedIOException failure) {
            // A malformed file must never turn an outage into an empty database.
            store.recoveryRequired = true;
            store.startupProblem = "Cannot open " + dir + ". Restore directory access and restart: "
                    + failure;
            if (logger != null) logger.severe(store.startupProblem);
        }
        return store;
    }

    /** Repairs a legacy file whose block metadata is indented by tabs. */
    private static LockStore recoverTabs(LockStore broken) throws IOException {
        // Only a regular file can be rewritten here; any other case refuses migration.
        if (!Files.isRegularFile(broken.file)) return null;
        String original = Files.readString(broken.file);
        // Accept only tab-indented block-field lines; a tab-indented root key or a tab/space mixture
        // aborts the migration.
        Pattern metadata = Pattern.compile("\\t+[a-zA-Z][\\w-]*: [\\w -]+");
        Set<String> roots = Set.of("locks", "buddies", "notices", "journal-sequence",
                "public-containers", "owner", "salt", "hash", "remember-minutes", "guests");
        boolean inMetadata = false;
        // Tab-indented lines must match the block-field pattern and must not be a root key; a
        // line indented by spaces as deep as a converted tab, right after tab-indented ones, means
        // mixed indentation and aborts, while a shallower next lock key ends the metadata.
        // For example "\ttype: chest" passes, while "\tlocks:" fails because the pattern needs a
        // value after ": ".
        for (String line : original.lines().toList()) {
            if (line.isBlank() || line.stripLeading().startsWith("#")) continue;
            if (line.startsWith("\t")) {
                if (!metadata.matcher(line).matches()
                        || roots.contains(line.stripLeading().split(":", 2)[0])) return null;
                inMetadata = true;
            } else if (inMetadata && line.startsWith("    ")) return null;
            else inMetadata = false;
        }
        // Each leading tab becomes four spaces, so "\t\tname: x" gets eight spaces of indentation.
        String converted = Pattern.compile("(?m)^\\t+").matcher(original)
                .replaceAll(match -> "    ".repeat(match.group().length()));
        // No leading tabs means there is nothing to repair.
        if (converted.equals(original)) return null;
        YamlConfiguration yaml = new YamlConfiguration();
        try { yaml.loadFromString(converted); } catch (InvalidConfigurationException e) { return null; }
        LockStore candidate = new LockStore(broken.file, broken.files, broken.logger, false);
        candidate.loadRecords(yaml);
        // The candidate is rejected when its records reported a problem or held no records at all,
        // so the repair never turns data into an empty store.
        if (candidate.problem != null || candidate.size() == 0) return null;
        // The journal is replayed on top of the converted records; if that still leaves recovery
        // required, migration is abandoned.
        candidate.replayJournal();
        if (candidate.recoveryRequired()) return null;
        // The unconverted file stays on disk untouched; only the returned in-memory store carries
        // the converted data.
        if (broken.logger != null) broken.logger.warning("Migrating tab-indented locks.yml. Original retained at " + broken.file);
        return candidate;
    }

    /**
     * Keys are colon-separated with the world UUID at index 0, x at index 1 and z at index 3;
     * shifting right by 9 floors them to 512-block regions, so x=1000, z=-1 maps to r.1.-1.yml and
     * x=-513 to region -2. Malformed keys throw, which is why validate checks validKey first.
     */
    Path region(String key) {
        String[] p = key.split(":");
        UUID world = UUID.fromString(p[0]);
        int x = Integer.parseInt(p[1]) >> 9, z = Integer.parseInt(p[3]) >> 9;
        return dir.resolve(world.toString()).resolve("r." + x + "." + z + ".yml");
    }

    /**
     * Forward slashes keep the storage-part marker identical across platforms, so a part written
     * on one system still matches on another.
     */
    String label(Path path) {
        return dir.relativize(path).toString().replace('\\', '/');
    }

    static Path backup(Path part) { return part.resolveSibling(part.getFileName() + ".last-good"); }
    static Path journal(Path part) { return part.resolveSibling(part.getFileName() + ".journal"); }
    /**
     * Replaces ".yml" with ".repaired.yml", so r.0.0.yml is repaired from r.0.0.repaired.yml
     * beside it.
     */
    static Path repairPath(Path part) {
        return part.resolveSibling(part.getFileName().toString().replace(".yml", ".repaired.yml"));
    }

    /**
     * Throws when the directory is missing. Only subdirectories named as UUIDs are scanned, so
     * players.yml, .pending and .done-* entries at the top level are skipped. The set collapses a
     * part's primary, backup, journal and known names into one entry.
     */
    private Set<Path> discover() throws IOException {
        if (!Files.isDirectory(dir)) throw new IOException("Missing part directory " + dir);
        Set<Path> result = new TreeSet<>();
        result.add(players);
        try (Stream<Path> worlds = Files.list(dir)) {
            for (Path world : worlds.toList()) {
                try { UUID.fromString(world.getFileName().toString()); }
                catch (IllegalArgumentException ignored) { continue; }
                try (Stream<Path> files = Files.list(world)) {
                    for (Path file : files.toList()) {
                        String name = file.getFileName().toString().replaceFirst(
                                "\\.(last-good|journal|known)$", "");
                        if (REGION.matcher(name).matches()) result.add(world.resolve(name));
                    }
                }
            }
        }
        return result;
    }

    /**
     * identity is the logical part path and source the file actually read, primary or backup. A
     * marker mismatch, a record problem or a misplaced record all throw, letting load fall back to
     * the backup.
     */
    private LockStore readPart(Path identity, Path source) throws IOException {
        LockStore part = new LockStore(identity, owner.files, owner.logger, false);
        YamlConfiguration yaml = LockStore.readYaml(source);
        // Backup/restore copies may move between tree roots; this marker prevents wrong-position reuse.
        if (!label(identity).equals(yaml.getString("storage-part")))
            throw new IOException("Wrong or missing storage-part in " + source);
        part.loadRecords(yaml);
        if (part.problem != null) throw new IOException(part.problem);
        validate(identity, part.snapshot());
        return part;
    }

    private void load(Path part) throws IOException {
        LockStore loaded = new LockStore(part, owner.files, owner.logger, false);
        boolean verifiedBackup = false;
        // A region part with no primary, backup or known marker is new: only its journal exists,
        // so it starts empty and replay rebuilds it. A part with a .known marker but missing files
        // is read and fails, which marks it damaged.
        boolean recreate = !part.equals(players) && Files.notExists(part) && Files.notExists(backup(part))
                && Files.notExists(known(part));
        if (!recreate) {
            try { loaded = readPart(part, part); }
            catch (IOException primary) {
                // Primary first, then .last-good; if both fail, the part is damaged and nothing
                // from it is merged.
                try { loaded = readPart(part, backup(part)); verifiedBackup = true; }
                catch (IOException backup) { damage(part, primary); return; }
                // The damaged primary is copied aside before it is next overwritten.
                preserve.add(part);
                if (owner.logger != null) owner.logger.warning("Using " + backup(part) + " after " + primary);
            }
        }
        // An existing journal must be a directory; a plain file in its place marks the part
        // damaged.
        if (!Files.notExists(journal(part)) && !Files.isDirectory(journal(part))) {
            damage(part, new IOException("Cannot read journal directory " + journal(part)));
            return;
        }
        // The baseline is recorded only after a primary read; after a backup read there is no
        // baseline, so the part counts as changed.
        if (!verifiedBackup) saved.put(part, content(loaded.snapshot()));
        loaded.replayJournal();
        // The shared sequence rises to the highest one replayed so new edits get later numbers.
        owner.sequence = Math.max(owner.sequence, loaded.sequence);
        if (loaded.recoveryRequired()) { damage(part, new IOException("Unreadable journal")); return; }
        Snapshot snapshot = loaded.snapshot();
        // Validation runs again after replay because journal entries can add records outside this
        // part.
        try { validate(part, snapshot); } catch (IOException invalid) { damage(part, invalid); return; }
        owner.merge(snapshot);
        if (loaded.pending() || verifiedBackup) {
            // Replayed or backup-restored state is kept pending so the next save rewrites this part.
            journaled.put(part, loaded.sequence);
            owner.dirty.set(true);
        }
    }

    private void damage(Path part, IOException why) {
        // The journal may contain versions beyond the damaged part YAML's marker.  Never reissue such a
        // sequence after the operator installs a repaired part; otherwise the replayer skips the new edit.
        try { owner.sequence = lastEntry(journal(part), owner.sequence); }
        catch (IOException | UncheckedIOException failure) { why.addSuppressed(failure); }
        damaged.add(part);
        if (owner.logger != null) owner.logger.severe(instructions(part) + " (" + why + ")");
    }

    /** The highest of sequence and the numbers of the journal's entries. */
    static long lastEntry(Path journal, long sequence) throws IOException {
        if (!Files.isDirectory(journal)) return sequence;
        try (Stream<Path> entries = Files.list(journal)) {
            for (Path entry : entries.toList()) {
                String name = entry.getFileName().toString();
                // Entries named with twenty digits, such as 00000000000000000042.entry, raise
                // the sequence; twenty digits can exceed the long range, which the catch
                // absorbs.
                if (name.matches("[0-9]{20}\\.entry")) {
                    try { sequence = Math.max(sequence, Long.parseLong(name.substring(0, 20))); }
                    catch (NumberFormatException ignored) { /* malformed entries cannot be trusted */ }
                }
            }
        }
        return sequence;
    }

    private String instructions(Path part) {
        return part + " requires repair. Supply " + repairPath(part) + " and run /vlockadmin restore.";
    }

    boolean hasDamage() { return !damaged.isEmpty(); }
    /**
     * hasDamage short-circuits so keys are only parsed into regions when some part is damaged.
     */
    boolean blocked(String key) { return hasDamage() && damaged.contains(region(key)); }

    /**
     * A damaged part throws the repair instructions; otherwise the directory is ensured to exist
     * before the caller writes.
     */
    void check(Path part) throws IOException {
        if (damaged.contains(part)) throw new IOException(instructions(part));
        initializeForWrite();
    }

    /** Creates the part directory lazily on the first write. */
    private synchronized void initializeForWrite() throws IOException {
        if (!awaitingFirstWrite) return;
        Files.createDirectories(dir.getParent());
        // Saving an empty snapshot yields only players.yml, since group always adds that part and
        // no regions.
        publishDirectory(dir, staged -> new SplitLockStore(staged, owner).save(empty(), null, false));
        awaitingFirstWrite = false;
    }

    String status() {
        // Damage instructions, sorted by path, take precedence over the pending-transaction
        // message; the result is null when neither applies.
        return hasDamage() ? String.join(" ", damaged.stream().sorted().map(this::instructions).toList())
                : pendingProblem;
    }

    boolean pendingTransaction() { return pendingProblem != null; }

    Path partToRepair() throws IOException {
        if (!hasDamage()) return null;
        // Exactly one damaged part must have its .repaired.yml present; zero or several throw
        // together with the current status.
        List<Path> repaired = damaged.stream().filter(part -> Files.isRegularFile(repairPath(part))).toList();
        if (repaired.size() != 1) throw new IOException("Prepare one repaired part at a time. " + status());
        return repaired.get(0);
    }

    void validate(Path part, Snapshot data) throws IOException {
        // players.yml may hold only buddies and notices, and every lock or public-site key must
        // map through region to this very part.
        if ((!data.buddies().isEmpty() || !data.notices().isEmpty()) && !part.equals(players))
            throw new IOException("Player records in " + part);
        for (String key : data.locks().keySet())
            if (!LockStore.validKey(key) || !part.equals(region(key)))
                throw new IOException("Misplaced lock " + key);
        for (String key : data.reserved())
            if (!LockStore.validKey(key) || !part.equals(region(key)))
                throw new IOException("Misplaced public site " + key);
    }

    /** An empty part whose locks and public sites can still be filled in. */
    private static Snapshot empty() {
        // Sequence zero; locks and reserved are mutable because group fills them, while buddies
        // and notices are immutable.
        return new Snapshot(0, new HashMap<>(), Map.of(), Map.of(), new HashSet<>());
    }

    private static Snapshot content(Snapshot data) {
        // Zeroing the sequence makes equality with saved depend on records alone, so a sequence
        // change by itself never forces a rewrite.
        return new Snapshot(0, data.locks(), data.buddies(), data.notices(), data.reserved());
    }

    /**
     * players is always present even when empty; every lock and public site is filed under its
     * region, creating that part on first use, so two keys in the same 512-block square share one
     * snapshot.
     */
    private Map<Path, Snapshot> group(Snapshot all) {
        Map<Path, Snapshot> result = new HashMap<>();
        result.put(players, new Snapshot(0, Map.of(), all.buddies(), all.notices(), Set.of()));
        all.locks().forEach((key, lock) ->
                result.computeIfAbsent(region(key), part -> empty()).locks().put(key, lock));
        for (String key : all.reserved())
            result.computeIfAbsent(region(key), part -> empty()).reserved().add(key);
        return result;
    }

    Snapshot extract(Path part, Snapshot all) {
        return group(all).getOrDefault(part, empty());
    }

    /**
     * Mutates all in place: a players replacement swaps buddies and notices, and a region
     * replacement removes that region's locks and sites before adding the replacement's.
     */
    void replacePart(Snapshot all, Path part, Snapshot replacement) {
        if (part.equals(players)) {
            all.buddies().clear();
            all.buddies().putAll(replacement.buddies());
            all.notices().clear();
            all.notices().putAll(replacement.notices());
        } else {
            all.locks().keySet().removeIf(key -> part.equals(region(key)));
            all.locks().putAll(replacement.locks());
            all.reserved().removeIf(key -> part.equals(region(key)));
            all.reserved().addAll(replacement.reserved());
        }
    }

    /**
     * Recording a journaled sequence forces the part to be rewritten on the next save.
     */
    void journaled(Path part, long sequence) { journaled.put(part, sequence); }

    /** Writes every changed part, through a pending transaction when reviewed. */
    void save(Snapshot all, Path repaired, boolean reviewed) throws IOException {
        initializeForWrite();
        // Any earlier pending transaction is completed first, so a new .pending cannot collide
        // with it.
        finishTransaction();
        Map<Path, Snapshot> finals = group(all);
        // Parts that were loaded, journaled or being repaired but now hold no records get an empty
        // snapshot, so emptied regions are rewritten instead of keeping stale data.
        saved.keySet().forEach(part -> finals.computeIfAbsent(part, ignored -> empty()));
        journaled.keySet().forEach(part -> finals.computeIfAbsent(part, ignored -> empty()));
        if (repaired != null) finals.putIfAbsent(repaired, empty());
        Map<Path, YamlConfiguration> changes = new LinkedHashMap<>();
        for (Map.Entry<Path, Snapshot> entry : finals.entrySet()) {
            Path part = entry.getKey();
            // Unchanged damaged parts are not normalized or rewritten.  Only the explicitly repaired
            // replacement may recover a damaged region.
            if (damaged.contains(part) && !part.equals(repaired)) continue;
            Snapshot content = entry.getValue();
            // A part is written when it is the repair target, its content differs from the saved
            // baseline, or journal entries await it; removing one of three locks in a loaded
            // region makes it differ.
            if (part.equals(repaired) || !content.equals(saved.get(part)) || journaled.containsKey(part)) {
                YamlConfiguration yaml = LockStore.yaml(content);
                // Every changed part carries the save's sequence; install uses it to retire
                // journal entries up to that number.
                yaml.set("journal-sequence", all.sequence());
                yaml.set("storage-part", label(part));
                changes.put(part, yaml);
            }
        }
        // Reviewed saves stage all changes, rename them to .pending and then install them; if
        // installing fails, .pending stays for the next finishTransaction and pendingProblem
        // reports it.
        if (reviewed && !changes.isEmpty()) {
            publishDirectory(dir.resolve(".pending"), staged -> {
                for (Map.Entry<Path, YamlConfiguration> entry : changes.entrySet()) {
                    Path target = staged.resolve(dir.relativize(entry.getKey()));
                    Files.createDirectories(target.getParent());
                    LockStore.saveYaml(target, entry.getValue());
                }
                // The repair marker stores the part's label so a later finishTransaction, even
                // after restart, applies repair handling to the right file.
                if (repaired != null) Files.writeString(staged.resolve("repair"), label(repaired));
            });
            try { finishTransaction(); }
            catch (IOException retry) {
                pendingProblem = "Cannot finish lock transaction: " + retry;
                if (owner.logger != null) owner.logger.warning("Pending lock transaction: " + retry);
            }
        } else {
            // Direct installs are per part, so a failure can leave some parts written and others
            // not.
            IOException failure = null;
            for (Map.Entry<Path, YamlConfiguration> entry : changes.entrySet()) {
                try { install(entry.getKey(), entry.getValue(), false); }
                catch (IOException one) {
                    // Every part is still attempted; the last failure is reported afterwards.
                    failure = new IOException("Cannot save " + entry.getKey() + ": " + one.getMessage(), one);
                }
            }
            if (failure != null) throw failure;
        }
        // The repaired part leaves the damaged set only when no exception escaped above.
        if (repaired != null) damaged.remove(repaired);
        for (Path part : changes.keySet()) {
            saved.put(part, finals.get(part));
            // Journaled entries are cleared when this save's sequence covers them; journaled at 12
            // and saved at 10 stays pending.
            journaled.computeIfPresent(part, (ignored, version) -> version <= all.sequence() ? null : version);
        }
    }

    private interface DirectoryWriter { void write(Path dir) throws IOException; }

    /**
     * The staging directory is created in the destination's parent so the atomic move stays on one
     * file system; on failure the staged tree is deleted deepest-first, since reverse path order
     * puts children before their parents.
     */
    private static void publishDirectory(Path destination, DirectoryWriter builder) throws IOException {
        Path staged = Files.createTempDirectory(destination.getParent(), ".lock-stage-");
        try { builder.write(staged); Files.move(staged, destination, StandardCopyOption.ATOMIC_MOVE); }
        catch (IOException failure) {
            try (Stream<Path> paths = Files.walk(staged)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
            } catch (IOException cleanup) { failure.addSuppressed(cleanup); }
            throw failure;
        }
    }

    private void finishTransaction() throws IOException {
        Path pending = dir.resolve(".pending");
        if (Files.notExists(pending)) { pendingProblem = null; return; }
        List<Path> files;
        // Reverse order lists files before their directories, which the deletion loop at the end
        // relies on.
        try (Stream<Path> paths = Files.walk(pending)) { files = paths.sorted(Comparator.reverseOrder()).toList(); }
        Path marker = pending.resolve("repair");
        Path selected = Files.isRegularFile(marker) ? dir.resolve(Files.readString(marker)) : null;
        // Only .yml files are installed; a crash midway leaves .pending in place so the next call
        // installs every file again.
        for (Path file : files) {
            if (!file.toString().endsWith(".yml")) continue;
            Path part = dir.resolve(pending.relativize(file));
            install(part, LockStore.readYaml(file), part.equals(selected));
        }
        // Renaming to a unique .done-* name marks the transaction finished before cleanup, so a
        // crash during deletion never reinstalls it.
        Path complete = dir.resolve(".done-" + UUID.randomUUID());
        Files.move(pending, complete, StandardCopyOption.ATOMIC_MOVE);
        pendingProblem = null;
        // The same reverse-ordered list removes files, then directories, ending with the .done
        // root itself.
        for (Path file : files) Files.deleteIfExists(complete.resolve(pending.relativize(file)));
    }

    /**
     * Marks that a part has existed, so load treats its missing primary and backup as damage
     * rather than a new region.
     */
    private static Path known(Path part) { return part.resolveSibling(part.getFileName() + ".known"); }

    private void install(Path part, YamlConfiguration yaml,
            boolean selectedRepair) throws IOException {
        Files.createDirectories(part.getParent());
        // The current primary is copied aside before overwriting when it is the selected repair or
        // was replaced by its backup at load.
        if ((selectedRepair || preserve.contains(part)) && Files.isRegularFile(part)) YamlCheck.backup(part.toFile(), owner.logger);
        owner.files.write(part, yaml);
        // The primary is forced to disk before .last-good is written, so the backup is only
        // updated after the primary is durable.
        try (FileChannel file = FileChannel.open(part,
                StandardOpenOption.WRITE)) { file.force(true); }
        LockStore.saveYaml(backup(part), yaml);
        if (Files.notExists(known(part))) Files.createFile(known(part));
        preserve.remove(part);
        // For a selected repair, a journal that is a plain file is moved aside whole; a journal
        // directory has its malformed entries and those up to the part's sequence archived, so
        // with sequence 42 entry 42 is archived and entry 43 stays for replay. Zero-padding to
        // twenty digits makes the string comparison numeric.
        if (selectedRepair && Files.isRegularFile(journal(part))) {
            Files.move(journal(part), part.resolveSibling(part.getFileName() + ".journal.broken-" + UUID.randomUUID()));
        } else if (selectedRepair && Files.isDirectory(journal(part))) {
            Path archive = part.resolveSibling(part.getFileName() + ".journal.broken-" + UUID.randomUUID());
            Files.createDirectory(archive);
            try (Stream<Path> entries = Files.list(journal(part))) {
                for (Path entry : entries.filter(path -> path.toString().endsWith(".entry")).toList()) {
                    String name = entry.getFileName().toString();
                    if (!name.matches("[0-9]{20}\\.entry") || name.compareTo(
                            String.format(Locale.ROOT, "%020d.entry", yaml.getLong("journal-sequence"))) <= 0)
                        Files.move(entry, archive.resolve(entry.getFileName()));
                }
            }
        } else {
            // Normal installs retire journal entries covered by the part's sequence.
            LockStore.retireJournal(journal(part), yaml.getLong("journal-sequence"));
        }
    }
}
