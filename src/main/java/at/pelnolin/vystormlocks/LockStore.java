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
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class LockStore {
    private final Path file;

    /** Salted SHA-256 password material. An unset password is a simple (locking) lock. */
    record Lock(UUID owner, String salt, String hash) {
        boolean hasPassword() { return hash != null; }
        boolean matches(String password) {
            // MessageDigest.isEqual does not stop at the first differing byte. A lock without a
            // hash never matches, even for an empty password.
            return hash != null && password != null
                    && MessageDigest.isEqual(
                    Base64.getDecoder().decode(hash),
                    digest(Base64.getDecoder().decode(salt), password));
        }

        Lock withPassword(String password) {
            // A null password makes a simple lock: salt and hash are cleared and the owner is
            // kept.
            if (password == null) return new Lock(owner, null, null);
            // Each call draws a fresh 16-byte salt, so the same password gives a different hash
            // every time.
            byte[] s = new byte[16];
            new SecureRandom().nextBytes(s);
            return new Lock(owner, Base64.getEncoder().encodeToString(s),
                    Base64.getEncoder().encodeToString(digest(s, password)));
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

    private final Map<String, Lock> locks = new HashMap<>();
    private final Map<UUID, Set<UUID>> buddies = new HashMap<>();

    LockStore(Path file) {
        this.file = file;
        // A missing file leaves the store empty, and the first save creates it.
        if (!Files.isRegularFile(file)) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
        ConfigurationSection l = yaml.getConfigurationSection("locks");
        if (l != null) for (String key : l.getKeys(false)) {
            ConfigurationSection s = l.getConfigurationSection(key);
            if (s == null) continue;
            try {
                // This turns save's '|' back into ':' so keys match key(). Both sides must change
                // together. A missing or bad owner throws and skips only this entry.
                locks.put(key.replace('|', ':'), new Lock(UUID.fromString(s.getString("owner", "")),
                        s.getString("salt"), s.getString("hash")));
            } catch (IllegalArgumentException ignored) { /* invalid entry */ }
        }
        ConfigurationSection b = yaml.getConfigurationSection("buddies");
        if (b != null) for (String owner : b.getKeys(false)) {
            try {
                Set<UUID> set = new LinkedHashSet<>();
                for (String id : b.getStringList(owner)) set.add(UUID.fromString(id));
                // One bad id drops this owner's whole list. Empty lists are not kept.
                if (!set.isEmpty()) this.buddies.put(UUID.fromString(owner), set);
            } catch (IllegalArgumentException ignored) { /* invalid entry */ }
        }
    }

    Optional<Lock> get(String key) { return Optional.ofNullable(locks.get(key)); }
    int size() { return locks.size(); }

    /**
     * Every change rewrites the whole file. If saving throws, the change stays in memory.
     */
    void put(String key, Lock lock) throws IOException { locks.put(key, lock); save(); }
    boolean remove(String key) throws IOException { if (locks.remove(key) == null) return false; save(); return true; }

    Set<UUID> buddies(UUID owner) { return Collections.unmodifiableSet(buddies.getOrDefault(owner, Set.of())); }
    boolean isBuddy(UUID owner, UUID player) { return buddies.getOrDefault(owner, Set.of()).contains(player); }
    boolean addBuddy(UUID owner, UUID buddy) throws IOException {
        boolean added = buddies.computeIfAbsent(owner, k -> new LinkedHashSet<>()).add(buddy);
        if (added) save();
        return added;
    }

    boolean removeBuddy(UUID owner, UUID buddy) throws IOException {
        Set<UUID> set = buddies.get(owner);
        if (set == null || !set.remove(buddy)) return false;
        // Emptied sets are dropped so that save writes no empty lists.
        if (set.isEmpty()) buddies.remove(owner);
        save();
        return true;
    }

    private void save() throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        locks.forEach((key, lock) -> {
            String path = "locks." + key.replace(':', '|');
            yaml.set(path + ".owner", lock.owner().toString());
            // Simple locks store only the owner, so they load back with a null hash.
            if (lock.hasPassword()) {
                yaml.set(path + ".salt", lock.salt());
                yaml.set(path + ".hash", lock.hash());
            }
        });
        buddies.forEach((owner, set) ->
                yaml.set("buddies." + owner, set.stream().map(UUID::toString).toList()));
        Files.createDirectories(file.getParent());
        AtomicFiles.write(file, yaml);
    }
}
