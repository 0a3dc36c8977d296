/*
 * Runs a container-lock feature on top of a Bukkit host plugin and the Vystorm core. Blocks are
 * keyed by world UID and coordinates into a LockStore, and each lock holds an owner plus optional
 * password data, guests and a remember duration. Event handlers registered in onEnable use
 * protectable, locks and mayOpen to cancel opening, breaking, pistons, fire, mob changes,
 * explosions and hopper transfers. After the event, other handlers remove locks from blocks that
 * are gone or move them to the surviving half. Command and menu actions return Msg keys, so both
 * paths word their results the same way. Per-player session state lives in plain maps, while
 * switches and patterns are replaced each time config.yml is read.
 */
package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelOpenResult;

import at.pelnolin.vystormlocks.api.LocksService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Chest;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Not itself the Bukkit plugin: it wraps a JavaPlugin passed in and forwards data folder, logger
 * and config calls to it. The host must call onEnable before any event reaches it, because every
 * handler below expects core, lang, flags and store to be set.
 */
final class LocksPlugin implements Listener {

    /**
     * The owning plugin. Every registration, task and service below is made in its name, so they
     * share its lifecycle.
     */
    private final JavaPlugin host;

    /**
     * Permission for the player commands and for automatic protection on placement. reachable
     * checks it again when a dialog or prompt is answered.
     */
    static final String USE = "vystormlocks.use";
    /**
     * Permission that lets a player open, break and change any lock. On enforced blocks, opening
     * or breaking through it is written to the store history as bypass-open or bypass-break.
     */
    static final String BYPASS = "vystormlocks.bypass";

    LocksPlugin(JavaPlugin host) { this.host = host; }

    JavaPlugin host() { return host; }

    File getDataFolder() { return host.getDataFolder(); }

    Logger getLogger() { return host.getLogger(); }

    /**
     * While readConfig has a config.yml.last-good copy active after a YAML error, this returns
     * that copy; otherwise it returns the host's live config. Every getConfig call below therefore
     * reads the recovered settings without knowing about the fallback.
     */
    FileConfiguration getConfig() {
        return recoveredConfig == null ? host.getConfig() : recoveredConfig;
    }

    void reloadConfig() { host.reloadConfig(); }

    private API core;
    private Lang lang;
    private LocksFlags flags;
    private LockStore store;

    // --- In-memory state ---------------------------------------------------

    private Patterns patterns = Patterns.NONE;

    /**
     * Decides, per player, lock key, message and owner, whether a denial is shown, so repeated
     * clicks on the same lock do not flood the chat. It is told to forget a player on quit.
     */
    private final DenialMessages denials = new DenialMessages();

    /** Automatic protections placed per player in the current online session. */
    private final Map<UUID, Integer> placements = new HashMap<>();
    /** Locks selected for a grant or revoke, grouped by player. */
    private final Map<UUID, Map<String, LockStore.Lock>> selections = new HashMap<>();
    /** Time-limited access from a password unlock, tied to the lock state it was granted for. */
    private record Remembered(LockStore.Lock lock, long until) {}
    /**
     * Keyed by player, then by lock key. The save timer removes entries whose until has passed,
     * and quit leaves them alone, so a grant can outlast the player's session.
     */
    private final Map<UUID, Map<String, Remembered>> remembered = new HashMap<>();
    /** End time of a five-minute public session. */
    private final Map<UUID, Long> publicUntil = new HashMap<>();
    /** Verified unlock state for the lock state it was granted for. */
    private final Map<UUID, Map<String, LockStore.Lock>> unlocked = new HashMap<>();

    /**
     * The current switch state. Listeners test it live, so a config reload
     * switches the running events as well, on the next event.
     */
    private volatile Feature.Switches switches;
    /** The last switches the commands were synced for; a config reload only
     *  refreshes the command lists when a switch changed. */
    private Feature.Switches commandSwitches;

    /** The minimum core version. */
    static final String MIN_CORE = "0.84.0";

    /** Ticks between two flushes of locks.yml. */
    static final long SAVE_TICKS = 100L;

    /** The current YAML error in config.yml, or null. */
    private String configProblem;
    /** Whether the config has been read once. Later broken saves keep the last
     *  working settings instead of falling back to defaults. */
    private boolean configLoaded;
    /**
     * Set only by readConfig, when config.yml is broken and a valid backup exists. It is cleared
     * as soon as config.yml reads cleanly again.
     */
    private YamlConfiguration recoveredConfig;
    /** Whether the tutorial is registered with the core, so it can be unregistered. */
    private boolean tutorialRegistered;
    /** Last known names of lock owners, for rankings. */
    private final Map<UUID, String> ownerNames = new ConcurrentHashMap<>();
    /** Whether the rankings were already refused, so only one warning is logged. */
    private boolean rankingsRefused;

    /**
     * store is null when onEnable stopped before opening it, hence the check.
     */
    void onDisable() {
        if (store != null) store.close();
    }

    /**
     * Whether a feature is switched on. Read live off the current switches, so a
     * config reload changes it at once. Without switches (no plugin, or none
     * read yet) every feature counts as on.
     */
    static boolean enabled(LocksPlugin plugin, Feature feature) {
        // A null plugin is allowed so the static command trees can be built without a running
        // instance.
        Feature.Switches current = plugin == null ? null : plugin.switches;
        return current == null || current.on(feature);
    }

    boolean on(Feature feature) {
        return enabled(this, feature);
    }

    /** Whether the feature is switched on and enabled at its config path. */
    private boolean live(Feature feature) {
        // Two gates: the feature switch, and a boolean at the feature's own config path, which
        // counts as true when missing. For example, HOPPERS is live only while its switch is on
        // and its path is not set to false.
        return on(feature) && getConfig().getBoolean(feature.path, true);
    }

    /**
     * Tells the sender why a feature is unavailable. Returns true when it is
     * off, false when the command may go on.
     */
    boolean off(CommandSender sender, Feature feature) {
        if (on(feature)) return false;
        // A feature that is not switched off itself is off because LOCKS is,
        // so the sentence points at that switch.
        Feature.Switches current = switches;
        if (feature != Feature.LOCKS && current != null && !current.off().contains(feature)) {
            lang.send(sender, "feature-needs",
                    "switch", Feature.LOCKS.path, "name", lang.plain(sender, Feature.LOCKS.label()));
        } else {
            lang.send(sender, "feature-off");
        }
        // Returning true after the message lets callers write a single guard line followed by
        // return.
        return true;
    }

    void onEnable() {
        // If the core API is absent, Optional.orElseThrow throws NoSuchElementException, so
        // nothing below is registered.
        core = CoreApi.api().orElseThrow();

        // Checked before saveDefaultConfig, which writes a missing config.yml, so afterwards the
        // file would always exist.
        boolean firstInstall = !new File(getDataFolder(), "config.yml").exists();
        host.saveDefaultConfig();
        if (firstInstall) getLogger().info("Use /vlockadmin review to inspect existing storage before assigning owners or reserving public containers.");
        // Runs while lang, store and commandSwitches are still null. applyRankings returns early
        // without a store, and the switch-change branch is skipped because commandSwitches is
        // unset, so this first read only sets patterns and switches. The tutorial is set up by the
        // explicit call below instead.
        loadSettings();
        lang = core.lang().register(host);
        // Area flags are used only when the core reports the area-flags capability. flags is
        // consulted by nearly every protection decision below.
        flags = LocksFlags.create(CoreApi.has("area-flags"), host, core, lang);
        registerSettings();
        refreshTutorial();

        core.admin().updates().spigot(host, 140627);

        // Writes of locks.yml go through the core's file writer and are deferred to a single
        // executor. Its one thread is a daemon, so it does not keep the JVM from exiting.
        store = SplitLockStore.open(getDataFolder().toPath().resolve("locks.yml"),
                core.data().files()::write, getLogger())
                .deferWrites(Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "VystormLocks locks.yml");
                    thread.setDaemon(true);
                    return thread;
                }));

        // Flushes the store and drops expired remembered grants.
        core.tasks().of(host, "locks-save").timer(SAVE_TICKS, SAVE_TICKS, () -> {
            store.flush();
            long now = System.currentTimeMillis();
            remembered.entrySet().removeIf(entry -> {
                // removeIf reports whether any grant was dropped, and only then is the player
                // looked up. The outer entry goes once its inner map is empty.
                boolean expired = entry.getValue().values().removeIf(grant -> grant.until() <= now);
                // A player whose grant expired may still have the container open.
                Player player = expired ? Bukkit.getPlayer(entry.getKey()) : null;
                if (player != null) recheckViewer(player);
                return entry.getValue().isEmpty();
            });
        });
        // Runs every 20 ticks, about once a second, which is the step of the countdown shown by
        // publicIndicators.
        core.tasks().of(host, "public-placement").timer(20L, 20L, this::publicIndicators);

        host.getServer().getPluginManager().registerEvents(this, host);
        // The handlers registered at PROTECT are the ones that cancel events or trim their block
        // lists. Those at OBSERVE only update the store to match what happened.
        handleBlockEvents(core.priority().stages());
        handleProtectionEvents(core.priority().stages());
        // Bulk edits are only watched on core 0.69.0 or later.
        if (CoreApi.atLeast(LocksEdits.MIN_CORE)) {
            try {
                // LinkageError is caught too, so a core without the edit classes only logs a
                // warning instead of failing the whole enable.
                LocksEdits.register(this, core.priority().stages());
            } catch (LinkageError | RuntimeException failure) {
                getLogger().log(Level.WARNING, "Bulk edits are not watched", failure);
            }
        }

        // Offers LocksServiceImpl to other plugins through Bukkit's services manager at normal
        // priority.
        host.getServer().getServicesManager()
                .register(LocksService.class, new LocksServiceImpl(this), host, ServicePriority.Normal);
        try { registerPlaceholders(core.placeholders()); }
        catch (RuntimeException failure) {
            getLogger().log(Level.WARNING, "Placeholders not registered", failure);
        }

        // Fills the ranking name cache with every current owner's name before the rankings are
        // applied.
        for (UUID owner : store.owners().keySet()) ownerNames.put(owner, name(owner));
        // The first call that gets past the guard in applyRankings, since store is now open.
        applyRankings();
        // registerCommands also records the switches in use, which later lets loadSettings notice
        // a switch change.
        registerCommands();
        registerMenu();

        getLogger().info(store.size() + " protected blocks loaded.");
    }

    /** Registers the block place and break handlers. */
    void handleBlockEvents(EventStages stages) {
        // place can cancel the placement before it happens, and placed then clears stale data and
        // auto-protects. breaking and broken follow the same split for breaks.
        stages.handle(host(), BlockPlaceEvent.class, EventStage.PROTECT, this::place);
        stages.handle(host(), BlockPlaceEvent.class, EventStage.OBSERVE, this::placed);
        stages.handle(host(), BlockBreakEvent.class, EventStage.PROTECT, this::breaking);
        stages.handle(host(), BlockBreakEvent.class, EventStage.OBSERVE, this::broken);
    }

    /** Registers the interaction, world damage and hopper handlers. */
    void handleProtectionEvents(EventStages stages) {
        stages.handle(host(), PlayerJoinEvent.class, EventStage.OBSERVE, this::joined);
        stages.handle(host(), PlayerInteractEvent.class, EventStage.PROTECT, this::interact);
        stages.handle(host(), BlockPistonExtendEvent.class, EventStage.PROTECT, this::pistonExtend);
        stages.handle(host(), BlockPistonRetractEvent.class, EventStage.PROTECT, this::pistonRetract);
        stages.handle(host(), EntityChangeBlockEvent.class, EventStage.PROTECT, this::entityChange);
        stages.handle(host(), BlockBurnEvent.class, EventStage.PROTECT, this::burn);
        stages.handle(host(), EntityExplodeEvent.class, EventStage.PROTECT, this::entityExplode);
        stages.handle(host(), BlockExplodeEvent.class, EventStage.PROTECT, this::blockExplode);
        // These OBSERVE handlers only take note of the locked blocks each event touched.
        // observeDamage settles the store one tick later.
        stages.handle(host(), EntityChangeBlockEvent.class, EventStage.OBSERVE,
                e -> observeDamage(List.of(e.getBlock())));
        stages.handle(host(), BlockBurnEvent.class, EventStage.OBSERVE, e -> observeDamage(List.of(e.getBlock())));
        stages.handle(host(), EntityExplodeEvent.class, EventStage.OBSERVE, e -> observeDamage(e.blockList()));
        stages.handle(host(), BlockExplodeEvent.class, EventStage.OBSERVE, e -> observeDamage(e.blockList()));
        stages.handle(host(), InventoryMoveItemEvent.class, EventStage.PROTECT, this::hopper);
    }

    /** Material patterns from the config, built once: exact names and * wildcards. */
    record Patterns(Set<String> exact, List<Pattern> wildcards) {
        static final Patterns NONE = new Patterns(Set.of(), List.of());

        /** Built from configured or recorded material patterns. */
        static Patterns of(List<String> patterns) {
            // Every entry goes into the exact set, wildcard ones included. An entry containing *
            // can only match through its regex, because material names contain no asterisk.
            Set<String> exact = new HashSet<>(patterns);
            List<Pattern> wildcards = new ArrayList<>();
            for (String p : patterns) {
                if (!p.contains("*")) continue;
                // The literal pieces are quoted and joined with ".*". For "*_CHEST", splitting
                // with limit -1 keeps the empty leading piece, giving "" and "_CHEST", so the
                // regex matches TRAPPED_CHEST but not CHEST.
                wildcards.add(Pattern.compile(String.join(".*",
                        Arrays.stream(p.split("\\*", -1)).map(Pattern::quote).toList())));
            }
            return new Patterns(exact, List.copyOf(wildcards));
        }

        /** Checks an uppercase Bukkit material key against these patterns. */
        boolean matches(String material) {
            // Callers must pass upper-case names. loadSettings upper-cases the configured entries,
            // so a lower-case material name would match nothing.
            if (exact.contains(material)) return true;
            for (Pattern wildcard : wildcards) {
                if (wildcard.matcher(material).matches()) return true;
            }
            return false;
        }
    }

    /** Matches a material against a list of patterns. */
    static boolean matches(String material, List<String> patterns) {
        // Compiles the patterns on every call, which suits one-off checks rather than per-event
        // use.
        return Patterns.of(patterns).matches(material);
    }

    /** Whether a block is covered: a listed material, or a locked block unless only listed materials count. */
    boolean protectable(Block block) {
        // With LISTED_ONLY off, a block that still has a stored lock stays covered after its
        // material leaves the protect list. For example, a locked CHEST counts even if CHEST is no
        // longer listed.
        return patterns.matches(block.getType().name())
                || !on(Feature.LISTED_ONLY) && lockOf(block).isPresent();
    }

    /** LockStore key of a block. */
    static String key(Block b) {
        // LockStore.key receives the world's UID and the block coordinates. edited later splits
        // such keys on ":" and reads fields 1 to 3 as x, y and z.
        return LockStore.key(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ());
    }

    /**
     * Reads block states through the platform's getState, passing false. Callers treat the result
     * as including the block itself and skip it by location or equality where needed.
     */
    static List<Block> parts(PlatformCompatInterface platform, Block block) {
        return Containers.parts(block, b -> platform.getState(b, false));
    }

    /**
     * A capacity of 2 fits a single block or a double chest. The order follows parts, and lockOf
     * takes the first hit.
     */
    List<Map.Entry<String, LockStore.Lock>> locks(Block block) {
        List<Map.Entry<String, LockStore.Lock>> out = new ArrayList<>(2);
        for (Block part : parts(core.compat().platform(), block)) {
            String k = key(part);
            store.get(k).ifPresent(lock -> out.add(Map.entry(k, lock)));
        }
        return out;
    }

    /** Stored lock for a block. */
    Optional<Map.Entry<String, LockStore.Lock>> lockOf(Block block) {
        // For a double chest with both halves locked, only the first part's lock in parts order is
        // returned. interact, breaking and recheckViewer use locks so that every half is examined.
        List<Map.Entry<String, LockStore.Lock>> all = locks(block);
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(0));
    }

    /** Whether the player may open the lock: bypass permission or ordinary access. */
    boolean mayOpen(Player player, String key, LockStore.Lock lock) {
        // Bypass is checked first. interact calls ordinaryAccess on its own to tell whether a
        // bypass was actually needed.
        return player.hasPermission(BYPASS) || ordinaryAccess(player.getUniqueId(), key, lock);
    }

    private boolean ordinaryAccess(UUID id, String key, LockStore.Lock lock) {
        // && binds tighter than ||, so access is granted to the owner; or, with buddies live, to a
        // guest of this lock or a buddy of the owner; or, with passwords live and a password set,
        // to a session unlock or an unexpired remembered grant whose snapshot passes sameGrant.
        return lock.owner().equals(id)
                || buddies() && (lock.guests().contains(id) || store.isBuddy(lock.owner(), id))
                || passwords() && lock.hasPassword()
                && (lock.sameGrant(unlocked.getOrDefault(id, Map.of()).get(key))
                || remembered(id, key, lock));
    }

    /** Whether this remembered view still belongs to the current lock state. */
    private boolean remembered(UUID id, String key, LockStore.Lock lock) {
        Remembered grant = remembered.getOrDefault(id, Map.of()).get(key);
        // Both the snapshot test and the expiry must pass. until is in epoch milliseconds and is
        // compared with the current clock.
        return grant != null && lock.sameGrant(grant.lock()) && grant.until() > System.currentTimeMillis();
    }

    /** The current config.yml YAML error, or null. */
    String configProblem() { return configProblem; }

    // --- Settings ----------------------------------------------------------

    /**
     * Checks config.yml for YAML errors before loading it. On an error a valid
     * config.yml.last-good takes over, if there is one, and false is returned.
     * A valid config.yml is loaded and kept as the new last-good copy.
     */
    boolean readConfig() {
        File file = new File(getDataFolder(), "config.yml");
        File backup = new File(getDataFolder(), "config.yml.last-good");
        // YamlCheck.problem gives a location text for a YAML error, or null for a clean file.
        // configProblem keeps it for the getter.
        configProblem = YamlCheck.problem(file);
        if (configProblem != null) {
            // The backup is checked before use, and it gets the host config's defaults so that
            // missing keys still resolve.
            if (backup.isFile() && YamlCheck.problem(backup) == null) {
                recoveredConfig = YamlConfiguration.loadConfiguration(backup);
                Configuration defaults = host.getConfig().getDefaults();
                if (defaults != null) recoveredConfig.setDefaults(defaults);
            }
            // The log names the settings in force: the backup file, the settings already in memory
            // on a later reload, or the defaults on the very first read.
            String active = recoveredConfig != null ? backup.getName()
                    : configLoaded ? "last working settings in memory" : "default settings";
            getLogger().severe("config.yml has a YAML error at " + configProblem + ". Active settings: " + active);
            return false;
        }
        // Only a file that parsed is loaded into the host config. Clearing recoveredConfig makes
        // getConfig use that host config again.
        reloadConfig();
        recoveredConfig = null;
        if (file.isFile()) {
            try {
                // The file just read is written out as the new last-good copy. A write failure
                // only warns, and the read still counts as successful.
                LockStore.saveYaml(backup.toPath(), YamlConfiguration.loadConfiguration(file));
            } catch (IOException failure) {
                getLogger().warning("Cannot save last working settings: " + failure);
            }
        }
        return true;
    }

    /** Applies config.yml: protected materials, switches and, on a switch change, commands and tutorial. */
    void loadSettings() {
        // On a later reload, a broken file keeps the patterns and switches from the previous read.
        // On the first read, loading carries on with whatever getConfig then returns, so the
        // plugin still starts.
        if (!readConfig() && configLoaded) return;
        configLoaded = true;
        List<String> configured = getConfig().getStringList("protect");
        // Both checks let this run without a server. The material warning and the viewer recheck
        // need one.
        if (host != null && host.getServer() != null) {
            for (String pattern : configured) {
                // Only a warning: an entry that matches no material stays in the patterns and
                // never matches.
                if (matchedMaterials(pattern).isEmpty()) {
                    getLogger().warning("No block material matches protect entry: " + pattern);
                }
            }
        }
        // Entries are upper-cased to compare with Material.name, so "*_chest" becomes "*_CHEST".
        patterns = Patterns.of(configured.stream().map(s -> s.toUpperCase(Locale.ROOT)).toList());
        switches = Feature.Switches.read(getConfig());
        applyRankings();
        // commandSwitches stays null until registerCommands, so nothing is refreshed during
        // onEnable. After that, only a changed switch rebuilds the tutorial, closes containers
        // that players may no longer open, and sends the command lists again.
        if (commandSwitches != null && !commandSwitches.equals(switches)) {
            commandSwitches = switches;
            refreshTutorial();
            if (host != null && host.getServer() != null) {
                host.getServer().getOnlinePlayers().forEach(this::recheckViewer);
            }
            try {
                core.command().refresh();
            } catch (RuntimeException failure) {
                getLogger().warning("Command lists could not be sent again: " + failure);
            }
        }
    }

    /** Filters the tutorial pages down to those whose feature is on. */
    InputStream tutorial(InputStream input) {
        // The stream is read and written back as UTF-8 YAML, with pages whose feature is off
        // removed from the pages list. An IOException from closing the reader is rethrown
        // unchecked.
        Charset charset = StandardCharsets.UTF_8;
        try (InputStreamReader reader = new InputStreamReader(input, charset)) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
            yaml.set("pages", yaml.getMapList("pages").stream().filter(page -> on(Feature.valueOf(String.valueOf(page.get("feature"))))).toList());
            return new ByteArrayInputStream(yaml.saveToString().getBytes(charset));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private void refreshTutorial() {
        try {
            // Unregisters first so a reload never leaves a stale tutorial behind. The flag is
            // reset even when registration is then skipped.
            if (tutorialRegistered) core.gui().unregisterMenu(host, "tutorial");
            tutorialRegistered = false;
            // Registered only when TUTORIAL and LOCKS are on and at least one of automatic
            // protection, manual protection, buddies or passwords is usable.
            if (!on(Feature.TUTORIAL) || !on(Feature.LOCKS)
                    || !(on(Feature.AUTO_PROTECT) || on(Feature.MANUAL) || buddies() || passwords())) return;
            core.registerTutorial(host);
            tutorialRegistered = true;
        } catch (RuntimeException | LinkageError failure) {
            getLogger().warning("Tutorial registration: " + failure);
        }
    }

    /** Registers config.yml with the core's config editor. */
    private void registerSettings() {
        try {
            ConfigEditorInterface config = core.settings().config();
            // loadSettings is the callback the editor runs for config.yml, so edits take effect
            // through the same path as startup.
            config.register(host, "config.yml", this::loadSettings);
            declareSwitches(config, host, lang);
        } catch (RuntimeException failure) {
            // Logged only at fine level, because without the editor the plugin still runs from the
            // file.
            getLogger().fine("Config editor not registered: " + failure);
        }
    }

    /** Declares every feature switch to the config editor. */
    static void declareSwitches(ConfigEditorInterface config,
            Plugin plugin, Lang lang) {
        // Each feature is declared by its config path, with language references for its label and
        // description.
        for (Feature feature : Feature.values()) {
            config.feature(plugin, feature.path, lang.ref(feature.label()),
                    lang.ref(feature.description()));
        }
    }

    boolean buddies() { return live(Feature.BUDDIES); }

    boolean passwords() { return live(Feature.PASSWORDS); }

    /** Player name for an ID, or the start of the ID when there is none. */
    String name(UUID id) {
        OfflinePlayer p = Bukkit.getOfflinePlayer(id);
        // Without a known name, the first eight characters of the UUID text are shown.
        return p.getName() == null ? id.toString().substring(0, 8) : p.getName();
    }

    /** Registers owner rankings when both the switch and core support exist. */
    void applyRankings() {
        // loadSettings calls this before onEnable has opened the store, and this guard skips that
        // early call.
        if (core == null || store == null) return;
        applyRankings(CoreApi.has("placeholder-rankings"));
    }

    void applyRankings(boolean coreHasRankings) {
        // The store is passed as a supplier, names go through rankingName, and language keys
        // resolve through lang once it exists.
        Throwable refused = rankings(coreHasRankings, host, core::placeholders,
                on(Feature.RANKINGS), () -> store, this::rankingName,
                key -> lang == null ? key : lang.ref(key));
        // A refusal is logged only once.
        if (refused != null && !rankingsRefused) {
            rankingsRefused = true;
            Logger log = getLogger();
            if (log != null) log.warning("Rankings not offered: " + refused);
        }
    }

    /**
     * Applies the owner rankings when the core supports them. Returns the
     * refusal, or null.
     */
    static Throwable rankings(boolean coreHasRankings, Plugin plugin,
            Supplier<PlaceholderInterface> registry, boolean on,
            Supplier<LockStore> store, Function<UUID, String> names,
            UnaryOperator<String> ref) {
        // Without core support nothing is tried, and the null return counts as no refusal.
        if (!coreHasRankings) return null;
        try {
            LocksRankings.apply(plugin, registry.get(), on, store, names, ref);
            return null;
        } catch (RuntimeException | LinkageError refused) {
            return refused;
        }
    }

    /**
     * The name for a ranking slot: the online name, which is also remembered,
     * else the last remembered name, else the start of the UUID.
     */
    String rankingName(UUID id) {
        // An online name always wins and updates the cache, so a renamed owner shows the new name
        // once seen online.
        Player online = Bukkit.getPlayer(id);
        if (online != null) {
            ownerNames.put(id, online.getName());
            return online.getName();
        }
        return ownerNames.getOrDefault(id, id.toString().substring(0, 8));
    }

    /** Reports a failed save of locks.yml. */
    void fail(CommandSender sender, IOException failure) {
        lang.send(sender, "save-failed");
        getLogger().warning("Cannot save locks.yml: " + failure.getMessage());
    }

    /** True when the lock belongs to a different player. */
    private boolean foreign(Player player, LockStore.Lock lock) {
        // Bypass holders count as owners here, so place and breaking let them through.
        return !lock.owner().equals(player.getUniqueId())
                && !player.hasPermission(BYPASS);
    }

    // --- Only the owner may break ------------------------------------------

    /** Refuses the placement before another block protects one of the parts. */
    public void place(BlockPlaceEvent event) {
        // Runs at PROTECT, before the block is placed. The placed block's own key is skipped
        // because only the parts it would join matter.
        if (!on(Feature.LOCKS)) return;
        Block block = event.getBlockPlaced();
        if (!protectable(block)) return;
        Player player = event.getPlayer();
        // While any part still awaits recovery of its lock, placement is refused even to the
        // owner.
        if (recovering(block)) {
            event.setCancelled(true);
            lang.send(player, "repair-required");
            return;
        }
        for (Block n : parts(core.compat().platform(), block)) {
            if (n.getLocation().equals(block.getLocation())) continue;
            Optional<LockStore.Lock> lock = store.get(key(n));
            // A foreign lock cancels the placement only if flags.containerLocks applies for this
            // player and part, so area flags can turn the refusal off.
            if (lock.isPresent() && foreign(player, lock.get())
                    && flags.containerLocks(player, n)) {
                event.setCancelled(true);
                lang.send(player, "locked", "owner", name(lock.get().owner()));
                return;
            }
        }
    }

    /** Clears a stale lock and auto-protects the placed block. */
    public void placed(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (!protectable(block)) return;
        Player player = event.getPlayer();
        try {
            // Runs at OBSERVE, after placing. Any lock still stored at these coordinates belonged
            // to a block that is gone.
            store.remove(key(block)); // A fresh block never keeps an old lock.
            boolean partnerLocked = false;
            boolean publicSite = false;
            for (Block n : parts(core.compat().platform(), block)) {
                partnerLocked |= store.get(key(n)).isPresent();
                publicSite |= store.reserved(key(n));
            }
            // No automatic lock when joining a locked or reserved part, when the material is
            // covered only through an existing lock, when automatic protection is not live, or
            // without USE. The flags refusal and a running public session also stop it below.
            if (publicSite || partnerLocked || !patterns.matches(block.getType().name())
                    || !live(Feature.AUTO_PROTECT)
                    || !player.hasPermission(USE)) return;
            if (!flags.autoLock(player, block)) return;
            // publicUntil holds an end time in milliseconds, and the default 0L means no session.
            if (publicUntil.getOrDefault(player.getUniqueId(), 0L) > System.currentTimeMillis()) return;

            store.put(key(block), new LockStore.Lock(player.getUniqueId(), null, null),
                    player.getUniqueId().toString(), "protect");
            // Counts placements since login and is reset on quit. The first one sends a full hint
            // chosen by which of buddies and passwords are live: neither gives "protected",
            // buddies only "auto-protected", passwords only "auto-password", both "auto-both".
            int count = placements.merge(player.getUniqueId(), 1, Integer::sum);
            if (count == 1) {
                String hint = buddies() ? "auto-protected" : "protected";
                if (passwords()) hint = buddies() ? "auto-both" : "auto-password";
                lang.send(player, hint);
            } else {
                // Every further block only shows a count in the action bar.
                core.compat().platform().sendActionBar(player, lang.component(player, "placement-count", "count", count));
            }
        } catch (IOException failure) {
            fail(player, failure);
        }
    }

    /**
     * denials.show returns false to suppress a repeated message for the same player, lock key,
     * message and owner.
     */
    private void denial(Player player, Map.Entry<String, LockStore.Lock> entry, String message) {
        UUID owner = entry.getValue().owner();
        if (!denials.show(player.getUniqueId(), entry.getKey(), message, owner)) return;
        lang.send(player, message, "owner", name(owner));
    }

    // --- Only the owner may open and change ---------------------------------

    /** Denies opening a locked container to players without access. */
    public void interact(PlayerInteractEvent event) {
        // Only right-clicks on a block are checked here. Breaking is handled by breaking.
        if (!on(Feature.LOCKS) || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        Block block = event.getClickedBlock();
        if (!protectable(block)) return;
        if (recovering(block) && !event.getPlayer().hasPermission(BYPASS)) {
            Containers.denyOpen(event);
            lang.send(event.getPlayer(), "repair-required");
            return;
        }
        // Every locked part is checked, and one part the player may not open is enough to deny. A
        // double chest with two different owners therefore needs access to both.
        for (Map.Entry<String, LockStore.Lock> entry : locks(block)) {
            if (mayOpen(event.getPlayer(), entry.getKey(), entry.getValue())) {
                // History records only openings on enforced blocks that needed the bypass, not
                // owners or guests who also hold the permission.
                if (event.getPlayer().hasPermission(BYPASS) && flags.enforced(block)
                        && !ordinaryAccess(event.getPlayer().getUniqueId(), entry.getKey(), entry.getValue())) {
                    store.history.add("bypass-open", event.getPlayer().getUniqueId().toString(), entry.getKey());
                }
                continue;
            }
            // If flags says container locks do not apply here for this player, the check ends and
            // the click goes ahead.
            if (!flags.containerLocks(event.getPlayer(), block)) return;
            Containers.denyOpen(event);
            // The message mentions the password route only while passwords are live and this lock
            // has one.
            denial(event.getPlayer(), entry, passwords() && entry.getValue().hasPassword()
                    ? "locked-password" : "locked");
            return;
        }
    }

    /** Cancels breaking a container locked by another player. */
    public void breaking(BlockBreakEvent event) {
        if (!on(Feature.LOCKS)) return;
        Block block = event.getBlock();
        if (!protectable(block)) return;
        if (recovering(block)) {
            event.setCancelled(true);
            lang.send(event.getPlayer(), "repair-required");
            return;
        }
        for (Map.Entry<String, LockStore.Lock> entry : locks(block)) {
            // Owners and bypass holders pass. A bypass break of another player's lock on an
            // enforced block is written to history.
            if (!foreign(event.getPlayer(), entry.getValue())) {
                if (!entry.getValue().owner().equals(event.getPlayer().getUniqueId()) && flags.enforced(block)) {
                    store.history.add("bypass-break", event.getPlayer().getUniqueId().toString(), entry.getKey());
                }
                continue;
            }
            if (!flags.containerLocks(event.getPlayer(), block)) return;
            event.setCancelled(true);
            denial(event.getPlayer(), entry, "locked");
            return;
        }
    }

    /** Removes the lock of a broken block and moves it to any unlocked remaining part. */
    public void broken(BlockBreakEvent event) {
        // Runs after the break. Only the broken block's own key is looked at, and a block without
        // a lock ends here.
        Block block = event.getBlock();
        String k = key(block);
        Optional<LockStore.Lock> lock = store.get(k);
        if (lock.isEmpty()) return;
        try {
            // The actor's UUID text is passed to remove together with the key.
            store.remove(k, event.getPlayer().getUniqueId().toString());
            for (Block part : parts(core.compat().platform(), block)) {
                // The lock is copied to any other part that has none, so the remaining half of a
                // double chest stays protected under the same lock. A part with its own lock keeps
                // it.
                if (!part.getLocation().equals(block.getLocation()) && store.get(key(part)).isEmpty()) {
                    store.put(key(part), lock.get());
                }
            }
        } catch (IOException failure) {
            fail(event.getPlayer(), failure);
        }
    }

    // --- Bulk edits ----------------------------------------------------------

    /** Drops or moves the locks of cells changed by a bulk edit. */
    void edited(CellEdit edit) {
        // Only keys inside the edited chunk are considered, and a chunk without locks ends here.
        List<String> keys = store.keysIn(edit.world(), edit.chunkX(), edit.chunkZ());
        if (keys.isEmpty()) return;
        // Keys are indexed by packed coordinates so each edited cell finds its lock directly. A
        // key that does not parse is left out.
        Map<Long, String> byCell = new HashMap<>();
        for (String k : keys) {
            // world:x:y:z — the coordinates parsed for the bucket.
            String[] p = k.split(":");
            try { byCell.put(cellKey(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])), k); }
            catch (RuntimeException ignored) {}
        }
        // Only a material change, or a material that is no longer listed,
        // drops the lock; data-only edits keep it.
        try {
            int n = edit.size();
            // Stops early once every locked cell has been handled.
            for (int i = 0; i < n && !byCell.isEmpty(); i++) {
                String k = byCell.get(cellKey(edit.x(i), edit.y(i), edit.z(i)));
                if (k == null) continue;
                // Each cell is handled only once.
                byCell.remove(cellKey(edit.x(i), edit.y(i), edit.z(i)));
                BlockData before = edit.before(i), after = edit.after(i);
                // Replacing a CHEST with STONE drops its lock, while a chest that only turns to
                // face another way keeps it. With LISTED_ONLY on, a material that is no longer
                // listed also drops the lock.
                if (after.getMaterial() != before.getMaterial()
                        || on(Feature.LISTED_ONLY)
                                && !patterns.matches(after.getMaterial().name())) {
                    Optional<LockStore.Lock> lock = store.get(k);
                    if (lock.isEmpty()) continue;
                    store.remove(k);
                    // Once the lock is gone, the partner half of a double chest may inherit it.
                    moveToPartner(edit, edit.x(i), edit.y(i), edit.z(i), before, lock.get());
                }
            }
        } catch (IOException failure) {
            if (getLogger() != null) getLogger().warning("Cannot save locks.yml: " + failure.getMessage());
        }
    }

    /** Carries a double-chest mark only to the exact empty partner coordinate. */
    private void moveToPartner(CellEdit edit, int x, int y, int z, BlockData before,
                               LockStore.Lock lock) throws IOException {
        // Single chests and any non-chest data have no partner.
        if (!(before instanceof Chest chest) || chest.getType() == Chest.Type.SINGLE) return;
        // For a LEFT half the partner side is a quarter turn clockwise from the facing; for a
        // RIGHT half it is three quarter turns, which is counterclockwise. A LEFT chest facing
        // NORTH gives EAST, so the partner is at x + 1 with the same y and z.
        BlockFace side = chest.getType() == Chest.Type.LEFT ? clockwise(chest.getFacing())
                : clockwise(clockwise(clockwise(chest.getFacing())));
        int px = x + side.getModX(), pz = z + side.getModZ();
        Material now = edit.peek(px, y, pz);
        // The partner must still be the same material in the edit's view, and listed when
        // LISTED_ONLY is on. An existing lock there is kept.
        if (now != before.getMaterial() || (on(Feature.LISTED_ONLY) && !patterns.matches(now.name()))) return;
        String partner = LockStore.key(edit.world(), px, y, pz);
        if (store.get(partner).isEmpty()) store.put(partner, lock);
    }

    /**
     * Covers the four horizontal faces. WEST and any other face map to NORTH.
     */
    private static BlockFace clockwise(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            default -> BlockFace.NORTH;
        };
    }

    private static long cellKey(int x, int y, int z) {
        // Packs x into bits 38 to 63, z into bits 12 to 37 and y into bits 0 to 11, each masked to
        // its width. For x 1, y 64, z 2 the key is (1 << 38) | (2 << 12) | 64. Negative values
        // keep their two's complement bits, so y -64 is stored as 4032; keys are distinct while y
        // stays within 12 bits.
        return (x & 0x3ffffffL) << 38 | (z & 0x3ffffffL) << 12 | (y & 0xfffL);
    }

    /**
     * Taken at event time: the block, its material then, the exact lock instance and its parts,
     * all compared one tick later.
     */
    private record Damaged(Block block, Material before, LockStore.Lock lock, List<Block> parts) {}

    /** After the event, drops the locks of destroyed blocks and moves them to surviving parts. */
    void observeDamage(List<Block> affected) {
        List<Damaged> candidates = new ArrayList<>();
        for (Block block : affected) {
            // Parts are collected now, while the double chest still exists.
            store.get(key(block)).ifPresent(lock -> candidates.add(new Damaged(
                    block, block.getType(), lock, parts(core.compat().platform(), block))));
        }
        if (candidates.isEmpty()) return;
        afterWorldChange(() -> {
            try {
                for (Damaged candidate : candidates) {
                    Block block = candidate.block();
                    // Skipped when the chunk is no longer loaded, when the material is unchanged
                    // because the event was cancelled, or when the stored lock is no longer the
                    // same instance, meaning it was changed or replaced in between.
                    if (!loaded(block) || block.getType() == candidate.before()
                            || store.get(key(block)).orElse(null) != candidate.lock()) continue;
                    for (Block part : candidate.parts()) {
                        // Only parts that are loaded, still of the old material and without a lock
                        // inherit the lock. The destroyed block's own lock is then removed.
                        if (part.equals(block) || !loaded(part) || part.getType() != candidate.before()
                                || store.get(key(part)).isPresent()) continue;
                        store.put(key(part), candidate.lock());
                    }
                    store.remove(key(block));
                }
            } catch (IOException failure) {
                getLogger().warning("Cannot reconcile damaged containers: " + failure);
            }
        });
    }

    /** Runs a task on the next tick, after the world change took place. */
    void afterWorldChange(Runnable task) {
        Bukkit.getScheduler().runTask(host(), task);
    }

    private static boolean loaded(Block block) {
        // Shifting by 4 turns block coordinates into chunk coordinates, keeping the sign. For
        // example, x -1 falls in chunk -1.
        return block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4);
    }

    /** Whether any part of the block awaits recovery of its lock. */
    private boolean recovering(Block block) {
        // The store-wide check comes first, so the per-part lookups run only while some recovery
        // is pending.
        return store.recoveryRequired() && parts(core.compat().platform(), block).stream()
                .anyMatch(part -> store.recoveryRequired(key(part)));
    }

    /** Whether a covered block that is locked or recovering is protected from this effect. */
    private boolean worldProtection(Block block, String effect) {
        // The block must be covered and either recovering or locked, and flags can still exempt
        // the effect at that block. The effects used are "pistons", "mobs", "fire", "explosions"
        // and "hoppers".
        return protectable(block) && (recovering(block) || lockOf(block).isPresent())
                && flags.worldProtection(block, effect);
    }

    /** Cancels pistons that would move a protected block. */
    public void pistonExtend(BlockPistonExtendEvent event) {
        // Pistons, mob changes and fire check only the switch. Explosions and hoppers use live, so
        // they also obey a false at their config path.
        if (!on(Feature.PISTONS)) return;
        // One protected block in the moved list cancels the whole piston action.
        for (Block b : event.getBlocks()) {
            if (worldProtection(b, "pistons")) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /** Uses the same per-part protection decision as extension. */
    public void pistonRetract(BlockPistonRetractEvent event) {
        if (!on(Feature.PISTONS)) return;
        for (Block b : event.getBlocks()) {
            if (worldProtection(b, "pistons")) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /** Stops mobs from changing a protected block. */
    public void entityChange(EntityChangeBlockEvent event) {
        if (!on(Feature.WITHERS)) return;
        if (worldProtection(event.getBlock(), "mobs")) event.setCancelled(true);
    }

    /** Stops fire from burning a protected block. */
    public void burn(BlockBurnEvent event) {
        if (!on(Feature.FIRE)) return;
        if (worldProtection(event.getBlock(), "fire")) event.setCancelled(true);
    }

    /** Entity explosions spare the protected affected parts. */
    public void entityExplode(EntityExplodeEvent event) {
        if (!live(Feature.EXPLOSIONS)) return;
        // Unlike pistons, an explosion is not cancelled. Protected blocks are only taken out of
        // its list, so everything else still breaks.
        event.blockList().removeIf(b -> worldProtection(b, "explosions"));
    }

    /** Block explosions use the same part filter as entities. */
    public void blockExplode(BlockExplodeEvent event) {
        if (!live(Feature.EXPLOSIONS)) return;
        event.blockList().removeIf(b -> worldProtection(b, "explosions"));
    }

    /** Blocks item transport out of a locked container unless it goes to the same owner. */
    public void hopper(InventoryMoveItemEvent event) {
        if (!live(Feature.HOPPERS)) return;
        // While recovery is pending, no recovering block may receive items.
        Location to = event.getDestination().getLocation();
        if (store.recoveryRequired() && to != null
                && !(event.getDestination().getHolder() instanceof Entity)
                && protectable(to.getBlock()) && recovering(to.getBlock())) {
            event.setCancelled(true);
            return;
        }
        Location from = event.getSource().getLocation();
        // Transfers out of entity inventories are not checked; only block sources are protected.
        if (from == null || event.getSource().getHolder() instanceof Entity) return;
        Block source = from.getBlock();
        if (!protectable(source)) return;
        if (recovering(source)) { event.setCancelled(true); return; }
        Optional<Map.Entry<String, LockStore.Lock>> lock = lockOf(source);
        if (lock.isEmpty()) return;
        // destinationOwner stays null for an entity destination, a missing location or an unlocked
        // block.
        UUID destinationOwner = to == null || event.getDestination().getHolder() instanceof Entity ? null
                : lockOf(to.getBlock()).map(e -> e.getValue().owner()).orElse(null);
        // A hopper pushing into the block its spout faces is allowed when that block is unlocked,
        // so a locked hopper can still fill an open chest below it. A double chest's inventory
        // stands at one half, so either half of the faced block counts.
        if (destinationOwner == null && event.getSource().equals(event.getInitiator())
                && to != null && !(event.getDestination().getHolder() instanceof Entity)
                && outputOf(source) instanceof Block output
                && parts(core.compat().platform(), output).contains(to.getBlock())) return;
        // Otherwise both ends need the same owner. A null owner never matches, so an unlocked
        // hopper pulling from a locked chest is cancelled wherever flags apply hopper protection.
        if (!lock.get().getValue().owner().equals(destinationOwner)
                && flags.worldProtection(source, "hoppers")) event.setCancelled(true);
    }

    // --- Quit cleanup -----------------------------------------------------

    /** Drops the player's in-memory state. */
    @EventHandler
    public void quit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // remembered grants are left in place. They expire through the save timer even while the
        // player is offline.
        denials.forget(player.getUniqueId());
        placements.remove(player.getUniqueId());
        publicUntil.remove(player.getUniqueId());
        selections.remove(player.getUniqueId());
        unlocked.remove(player.getUniqueId());
        // Remember an owner's name for the rankings.
        if (store != null && store.owners().containsKey(player.getUniqueId())) {
            ownerNames.put(player.getUniqueId(), player.getName());
        }
    }

    /** The protectable block the player looks at within six blocks, or null. */
    Block target(Player player) {
        // Aiming reaches six blocks, while reachable accepts up to eight blocks from the block
        // centre when a dialog or prompt is answered later.
        Block block = player.getTargetBlockExact(6);
        if (block != null && protectable(block)) return block;
        lang.send(player, "no-target");
        return null;
    }

    private static Block outputOf(Block block) {
        // Only a hopper with directional data has an output; its facing gives the neighbour it
        // feeds.
        return block.getType() == Material.HOPPER && block.getBlockData() instanceof Directional facing
                ? block.getRelative(facing.getFacing()) : null;
    }

    /** Shows the lock of the aimed-at block and, for a hopper, whether its output is allowed. */
    void info(Player player) {
        if (off(player, Feature.MANUAL)) return;
        Block block = target(player);
        if (block == null) return;
        Optional<Map.Entry<String, LockStore.Lock>> lock = lockOf(block);
        Block output = outputOf(block);
        if (output != null) {
            Optional<Map.Entry<String, LockStore.Lock>> destination = lockOf(output);
            // Mirrors the hopper handler for a hopper pushing into the block it faces. Output is
            // allowed when hopper protection is not live or not applied here, when either end is
            // unlocked, or when both ends have the same owner.
            boolean allowed = !live(Feature.HOPPERS) || !flags.worldProtection(block, "hoppers")
                    || lock.isEmpty() || destination.isEmpty()
                    || lock.get().getValue().owner().equals(destination.get().getValue().owner());
            lang.send(player, "hopper-output",
                    "from", targetLabel(block), "to", targetLabel(output),
                    "allowed", lang.plain(player, allowed ? "yes" : "no"));
        }
        if (lock.isEmpty()) {
            lang.send(player, "info-free", "command", hint(player, "vlock", "on", null));
            return;
        }
        LockStore.Lock l = lock.get().getValue();
        lang.send(player, "info", "owner", name(l.owner()),
                "password", lang.plain(player, l.hasPassword() ? "yes" : "no"),
                "buddies", store.buddies(l.owner()).size());
    }

    // ---------------------------------------------------------------------
    // The command actions. Each answers with a message key rather than a
    // text, so the command and the menu produce the same sentence.
    // ---------------------------------------------------------------------

    /** A finished action: what happened, or why not, as a message key with args. */
    record Msg(boolean ok, String key, Object... args) {
        static Msg ok(String key, Object... args) { return new Msg(true, key, args); }
        static Msg no(String key, Object... args) { return new Msg(false, key, args); }
    }

    /** Sends a finished command result in the recipient language. */
    void send(CommandSender sender, Msg msg) { lang.send(sender, msg.key(), msg.args()); }

    /**
     * A command hint in the viewer's language, falling back to the plain
     * sub-command name and the upper-cased argument name.
     */
    String hint(CommandSender viewer, String command, String sub, String argument) {
        // Looks up the translated sub-command name and argument label. Without translations, for
        // example, it gives "/vlock password PASSWORD".
        String path = "commands." + command + ".sub." + sub;
        String word = lang.plain(viewer, path + ".name");
        String hint = "/" + command + " " + (word == null || word.isBlank() ? sub : word);
        if (argument == null) return hint;
        String label = lang.plain(viewer, path + ".args." + argument);
        return hint + " " + (label == null || label.isBlank()
                ? argument.toUpperCase(Locale.ROOT) : label);
    }

    /** Message for a feature that is switched off, or null when it is usable. */
    Msg offMsg(Feature feature) {
        if (on(feature)) return null;
        // A feature that is not switched off itself is off because LOCKS is,
        // so the sentence points at that switch.
        Feature.Switches current = switches;
        // Same choice as off, but returns the message for menu callers. The switch name is
        // resolved in the console's language because no viewer is known here.
        if (feature != Feature.LOCKS && current != null && !current.off().contains(feature)) {
            return Msg.no("feature-needs", "switch", Feature.LOCKS.path, "name",
                    lang.plain(Bukkit.getConsoleSender(), Feature.LOCKS.label()));
        }
        return Msg.no("feature-off");
    }

    /** Logs a failed save and answers with save-failed. */
    private Msg failed(IOException failure) {
        getLogger().warning("Cannot save locks.yml: " + failure.getMessage());
        return Msg.no("save-failed");
    }

    /** Protects the aimed-at block. */
    void protect(Player player) {
        // off sends its own message. The Msg overload checks again, so both entry points stay
        // gated.
        if (off(player, Feature.MANUAL)) return;
        Block block = target(player);
        if (block == null) return;
        send(player, protect(player, block));
    }

    /** Locks a block for the player. */
    Msg protect(Player player, Block block) {
        Msg off = offMsg(Feature.MANUAL);
        if (off != null) return off;
        // Checks run in order: recovery, then an existing lock, then a reservation. An existing
        // lock where flags do not enforce locks answers area-inactive, whoever owns it.
        if (recovering(block)) return Msg.no("repair-required");
        Optional<Map.Entry<String, LockStore.Lock>> lock = lockOf(block);
        if (lock.isPresent()) {
            if (!enforced(block)) return Msg.no("area-inactive");
            return Msg.no(lock.get().getValue().owner().equals(player.getUniqueId())
                    ? "already-yours" : "locked", "owner", name(lock.get().getValue().owner()));
        }
        // A reservation on any part of a double chest blocks manual protection.
        if (reserved(block)) return Msg.no("reserved");
        try {
            store.put(key(block), new LockStore.Lock(player.getUniqueId(), null, null),
                    player.getUniqueId().toString(), "protect");
            // The lock is stored either way; area-inactive then tells the player it is not
            // enforced at this spot.
            return Msg.ok(enforced(block) ? "protected" : "area-inactive");
        } catch (IOException failure) {
            return failed(failure);
        }
    }

    /** Whether locks are enforced at the block. */
    boolean enforced(Block block) { return flags.enforced(block); }

    /**
     * A material and its coordinates, enough to tell two containers of the
     * same kind apart.
     */
    static String targetLabel(Block block) {
        // Uses the path of the namespaced key, giving text such as "chest (10, 64, -3)".
        return block.getType().getKey().getKey() + " (" + block.getX() + ", "
                + block.getY() + ", " + block.getZ() + ")";
    }

    /** Re-checks, on the answer, that the player may still act and the block is within reach. */
    private boolean reachable(Player player, Block block) {
        // 64 is 8 squared, so the player must be within eight blocks of the block centre, in the
        // same world, online and still holding USE, and the block must still be covered.
        return player.isOnline()
                && player.hasPermission(USE) && player.getWorld().equals(block.getWorld())
                && block.getLocation().add(0.5, 0.5, 0.5).distanceSquared(player.getLocation()) <= 64D
                && protectable(block);
    }

    /** Why the player may not change the lock, or null when they may. */
    private Msg notOwned(Player player, Optional<Map.Entry<String, LockStore.Lock>> lock) {
        // Without a lock the answer is the hint to protect the block. Another owner's lock
        // requires BYPASS.
        if (lock.isEmpty()) return Msg.no("info-free", "command", hint(player, "vlock", "on", null));
        if (!lock.get().getValue().owner().equals(player.getUniqueId())
                && !player.hasPermission(BYPASS)) {
            return Msg.no("not-yours", "owner", name(lock.get().getValue().owner()));
        }
        return null;
    }

    /** Removes the aimed-at lock. */
    void unprotect(Player player) {
        if (off(player, Feature.MANUAL)) return;
        Block block = target(player);
        // The empty runnable means nothing else runs after either answer when the dialog comes
        // from the command.
        if (block != null) confirmRemoval(player, block, () -> {});
    }

    /**
     * Asks for confirmation before removing the lock. {@code back} runs after
     * either answer.
     */
    void confirmRemoval(Player player, Block block, Runnable back) {
        Optional<Map.Entry<String, LockStore.Lock>> lock = lockOf(block);
        Msg denied = notOwned(player, lock);
        if (denied != null) {
            send(player, denied);
            return;
        }
        // This first check happens when asking. The confirm callback checks again, because the
        // world or the lock may change while the dialog is open.
        core.dialogs().confirm(host, player, lang.ref("menu.unprotect-title"),
                lang.plain(player, "menu.unprotect-text", "target", targetLabel(block)),
                () -> {
                    // Compares the entry seen when asking with the current one, so a lock that
                    // changed in the meantime is not removed.
                    if (reachable(player, block) && lock.equals(lockOf(block))) {
                        send(player, unprotect(player, block));
                    } else {
                        lang.send(player, "no-target");
                    }
                    back.run();
                }, back,
                p -> p.isOnline() && p.hasPermission(USE));
    }

    /** Removes the lock of a block the player may change. */
    Msg unprotect(Player player, Block block) {
        Msg off = offMsg(Feature.MANUAL);
        if (off != null) return off;
        Optional<Map.Entry<String, LockStore.Lock>> lock = lockOf(block);
        Msg denied = notOwned(player, lock);
        if (denied != null) return denied;
        try {
            // Removes by the stored key, which for a double chest may belong to the other half
            // rather than to the aimed block.
            store.remove(lock.get().getKey(), player.getUniqueId().toString());
            return Msg.ok("unprotected");
        } catch (IOException failure) {
            return failed(failure);
        }
    }

    /** Sets or clears a password. The sub-command owner check happens here. */
    void password(Player player, String password) {
        if (off(player, Feature.PASSWORDS)) return;
        Block block = target(player);
        if (block == null) return;
        // "clear" in any letter case clears the password instead of setting it.
        if (password != null && !password.isEmpty()) {
            send(player, password(player, block, password.equalsIgnoreCase("clear") ? null : password));
            return;
        }
        // Without a password, ownership is checked before prompting for one.
        Msg denied = notOwned(player, lockOf(block));
        if (denied != null) { send(player, denied); return; }
        // Without a menu there is no prompt, so the player is shown the command form instead.
        if (menu == null) {
            lang.send(player, "menu.prompt-failed",
                    "command", hint(player, "vlock", "password", "password"));
            return;
        }
        // The prompt is bound to this block.
        menu.prompt(player, "menu.password", "menu.password-hint",
                hint(player, "vlock", "password", "password"),
                value -> {
                    // The answer is checked against the same block again before the password is
                    // applied.
                    if (reachable(player, block)) send(player, password(player, block, value));
                    else lang.send(player, "no-target");
                }, key(block));
    }

    /** Sets or clears the saved password hash. */
    Msg password(Player player, Block block, String password) {
        Msg off = offMsg(Feature.PASSWORDS);
        if (off != null) return off;
        Optional<Map.Entry<String, LockStore.Lock>> lock = lockOf(block);
        Msg denied = notOwned(player, lock);
        if (denied != null) return denied;
        boolean clear = password == null;
        // Lengths count chars from 3 to 64: "ab" is refused and "abc" accepted. A null password
        // means clear and skips the check.
        if (!clear && (password.length() < 3 || password.length() > 64)) return Msg.no("password-length");
        try {
            // withPassword derives the new lock from the current one, with null clearing the
            // password. The change is recorded as password-change.
            store.put(lock.get().getKey(), lock.get().getValue().withPassword(password),
                    player.getUniqueId().toString(), "password-change");
            // Viewers already inside may have had access only through the old password, so each
            // one is re-checked.
            recheckContainer(block);
            return clear ? Msg.ok("password-cleared")
                    : Msg.ok("password-set", "command", hint(player, "vlock", "unlock", "password"));
        } catch (IOException failure) {
            return failed(failure);
        }
    }

    /** Re-checks the access of every player viewing the container. */
    private void recheckContainer(Block block) {
        // A block whose state is not an inventory holder has no viewers to check.
        if (block.getState() instanceof InventoryHolder holder) {
            // Copied because recheckViewer may close inventories, which changes the viewer list
            // during the loop.
            for (HumanEntity viewer : List.copyOf(holder.getInventory().getViewers())) {
                if (viewer instanceof Player player) recheckViewer(player);
            }
        }
    }

    /** Closes an open container viewer after grant revocation or auth change. */
    void recheckViewer(Player player) {
        Inventory inventory = player.getOpenInventory().getTopInventory();
        InventoryHolder holder = inventory.getHolder();
        // A double chest's holder is narrowed to its left side, so the block lookup gets a real
        // block state.
        if (holder instanceof DoubleChest chest) holder = chest.getLeftSide();
        if (!(holder instanceof BlockState)) return;
        Block block = ((BlockState) holder).getBlock();
        // Nothing is closed while locks are off, not enforced here, or the block is no longer
        // covered.
        if (!on(Feature.LOCKS) || !enforced(block) || !protectable(block)) return;
        for (Map.Entry<String, LockStore.Lock> entry : locks(block)) {
            // Same per-part rule as interact: losing access to any half closes the inventory.
            if (!mayOpen(player, entry.getKey(), entry.getValue())) {
                player.closeInventory();
                return;
            }
        }
    }

    /** Tries a password on the aimed-at block. */
    void unlock(Player player, String password) {
        if (off(player, Feature.PASSWORDS)) return;
        Block block = target(player);
        if (block != null) send(player, unlock(player, block, password));
    }

    /** Tries a password and grants temporary access on success. */
    Msg unlock(Player player, Block block, String password) {
        Msg off = offMsg(Feature.PASSWORDS);
        if (off != null) return off;
        Optional<Map.Entry<String, LockStore.Lock>> lock = lockOf(block);
        // A missing lock or a lock without a password answers no-password before the password
        // itself is tested.
        if (lock.isEmpty() || !lock.get().getValue().hasPassword()) return Msg.no("no-password");
        if (password == null || !lock.get().getValue().matches(password)) return Msg.no("wrong-password");
        LockStore.Lock current = lock.get().getValue();
        // A positive duration gives a timed grant; 10 minutes, for example, ends 600000 ms from
        // now. With 0 the unlock lasts until the player quits or resetAccess runs.
        if (current.rememberMinutes() > 0) {
            remembered.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>())
                    .put(lock.get().getKey(), new Remembered(current, System.currentTimeMillis()
                            + 60_000L * current.rememberMinutes()));
            return Msg.ok("remembered", "minutes", current.rememberMinutes());
        }
        // The current lock is kept as the snapshot that ordinaryAccess later compares with
        // sameGrant.
        unlocked.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>())
                .put(lock.get().getKey(), lock.get().getValue());
        return Msg.ok("unlocked");
    }

    /** Adds a buddy by name. */
    void buddyAdd(Player player, String name) {
        if (off(player, Feature.BUDDIES)) return;
        OfflinePlayer buddy = resolve(name);
        if (buddy == null) {
            lang.send(player, "unknown-player", "player", name);
            return;
        }
        send(player, addBuddy(player, buddy.getUniqueId(), buddy.getName()));
    }

    /** Adds a buddy and announces it when he is connected. */
    Msg addBuddy(Player player, UUID buddy, String buddyName) {
        Msg off = offMsg(Feature.BUDDIES);
        if (off != null) return off;
        if (buddy.equals(player.getUniqueId())) return Msg.no("buddy-self");
        // max-buddies defaults to 32 and is raised to at least 1, so a setting of 0 or below still
        // allows one buddy.
        int max = Math.max(1, getConfig().getInt("max-buddies", 32));
        // Existing buddies skip the limit, so adding one again reports buddy-already instead of
        // buddy-limit.
        if (!store.isBuddy(player.getUniqueId(), buddy) && store.buddies(player.getUniqueId()).size() >= max) {
            return Msg.no("buddy-limit", "max", max);
        }
        try {
            // A false return means the buddy was already stored. An online buddy is told at once
            // and store.notified marks the notice; otherwise joined reads store.notices at the
            // next login.
            if (!store.addBuddy(player.getUniqueId(), buddy)) {
                return Msg.no("buddy-already", "player", buddyName);
            }
            Player online = Bukkit.getPlayer(buddy);
            if (online != null) {
                lang.send(online, "buddy-added-you", "player", player.getName());
                store.notified(player.getUniqueId(), buddy);
            }
            return Msg.ok("buddy-added", "player", buddyName);
        } catch (IOException failure) {
            return failed(failure);
        }
    }

    /** Removes a buddy by name. */
    void buddyRemove(Player player, String name) {
        if (off(player, Feature.BUDDIES)) return;
        OfflinePlayer buddy = resolve(name);
        if (buddy == null) {
            lang.send(player, "buddy-missing", "player", name);
            return;
        }
        // A missing buddy is reported with the name as typed.
        Msg msg = removeBuddy(player, buddy.getUniqueId(), buddy.getName());
        // Only the buddy-missing answer is replaced. The resolved name may differ in case or be
        // null, while the typed name is what the player knows.
        send(player, msg.ok() || !"buddy-missing".equals(msg.key())
                ? msg : Msg.no("buddy-missing", "player", name));
    }

    /** Removes a stored buddy grant. */
    Msg removeBuddy(Player player, UUID buddy, String buddyName) {
        Msg off = offMsg(Feature.BUDDIES);
        if (off != null) return off;
        try {
            // A false return means there was no such buddy.
            if (!store.removeBuddy(player.getUniqueId(), buddy)) {
                return Msg.no("buddy-missing", "player", buddyName);
            }
            Player online = Bukkit.getPlayer(buddy);
            // The removed buddy may still have one of the owner's containers open, so their view
            // is re-checked now.
            if (online != null) recheckViewer(online);
            return Msg.ok("buddy-removed", "player", buddyName);
        } catch (IOException failure) {
            return failed(failure);
        }
    }

    /** The players the owner trusts. */
    Set<UUID> buddiesOf(Player player) { return store.buddies(player.getUniqueId()); }

    /** The locks menu, or null when it could not be registered. */
    private LocksMenu menu;

    /** Opens the menu, or the hint it cannot be without. */
    void openMenu(Player player) {
        if (off(player, Feature.LOCKS)) return;
        // Anything not opened gets the same message, for an unregistered
        // menu just like for one that did not open.
        PanelOpenResult result = menu == null ? PanelOpenResult.NONE : menu.open(player);
        // Both a missing menu and a menu that did not open end up as NONE.
        if (result == PanelOpenResult.NONE) {
            menuUnavailable(player);
            // When the menu is not available, the aimed-at lock info is also shown if manual
            // commands are on.
            if (on(Feature.MANUAL)) info(player);
        }
    }

    /** Sets how long a password unlock of the aimed-at lock is remembered. */
    void remember(Player player, int minutes) {
        if (off(player, Feature.PASSWORDS)) return;
        Block block = target(player);
        if (block == null) return;
        Optional<Map.Entry<String, LockStore.Lock>> lock = lockOf(block);
        Msg denied = notOwned(player, lock);
        if (denied != null) { send(player, denied); return; }
        LockStore.Lock current = lock.get().getValue();
        try {
            // A new lock with the same owner, salt, hash and guests and only the new duration; the
            // command accepts 0 to 60 minutes.
            store.put(lock.get().getKey(), new LockStore.Lock(current.owner(), current.salt(),
                    current.hash(), minutes, current.guests()), player.getUniqueId().toString(), "remember-duration");
            // The stored lock changed, so anyone viewing the container is checked again against
            // it.
            recheckContainer(block);
            lang.send(player, "remember-setting", "minutes", minutes);
        } catch (IOException failure) {
            fail(player, failure);
        }
    }

    /**
     * Adds or removes aimed blocks only from the selection belonging to that owner.
     * Other players' containers do not enter the owner's selection.
     */
    void select(Player player) {
        if (off(player, Feature.BUDDIES)) return;
        Block block = target(player);
        if (block == null) return;
        List<Map.Entry<String, LockStore.Lock>> entries = locks(block);
        UUID id = player.getUniqueId();
        // Only blocks whose every locked part belongs to the player can be selected.
        if (entries.isEmpty() || entries.stream().anyMatch(e -> !e.getValue().owner().equals(id))) {
            lang.send(player, "no-target");
            return;
        }
        Map<String, LockStore.Lock> selected = selections.computeIfAbsent(id, ignored -> new LinkedHashMap<>());
        // Toggles: if every part is already selected with this very lock instance, all are
        // removed; otherwise all are added or refreshed. A lock replaced since it was selected
        // therefore counts as unselected and is added again.
        boolean remove = entries.stream().allMatch(e -> selected.get(e.getKey()) == e.getValue());
        for (Map.Entry<String, LockStore.Lock> entry : entries) {
            if (remove) selected.remove(entry.getKey()); else selected.put(entry.getKey(), entry.getValue());
        }
        lang.send(player, "selected", "count", selected.size());
    }

    /** Grants or revokes group access on all currently selected locks. */
    void share(Player player, String guestName, boolean grant) {
        if (off(player, Feature.BUDDIES)) return;
        UUID guest = account(player, guestName);
        if (guest == null) return;
        if (guest.equals(player.getUniqueId())) { lang.send(player, "buddy-self"); return; }
        // The selection is taken out first, so it is used up by this call whether the share
        // succeeds or fails.
        Map<String, LockStore.Lock> selected = selections.remove(player.getUniqueId());
        if (selected == null || selected.isEmpty()) {
            lang.send(player, "selected", "count", 0);
            return;
        }
        try {
            store.share(selected, guest, grant);
            // One history entry per lock, holding the key and the guest's UUID.
            selected.keySet().forEach(key -> store.history.add(grant ? "grant" : "revoke", player.getUniqueId().toString(), key + " " + guest));
            Player online = Bukkit.getPlayer(guest);
            // After a revoke the guest may be inside one of these containers, so their view is
            // re-checked.
            if (online != null) recheckViewer(online);
            lang.send(player, "share-result", "count", selected.size(), "player", guestName,
                    "allowed", lang.plain(player, grant ? "yes" : "no"));
        } catch (IOException failure) {
            fail(player, failure);
        }
    }

    // --- Automatic protection -----------------------------------------------

    /**
     * Shows the remaining time of each public-placement session every second
     * and ends sessions that expired.
     */
    void publicIndicators() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> active = publicUntil.entrySet().iterator();
        while (active.hasNext()) {
            Map.Entry<UUID, Long> entry = active.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            // Adding 999 rounds up to whole seconds: 1500 ms left shows 2, 1 ms left shows 1, and
            // 0 or less gives 0 or below, which ends the session.
            long seconds = (entry.getValue() - now + 999) / 1000;
            // An offline player, an expired session or automatic protection switched off all
            // remove the entry. Only an online player with the feature on is told public-ended.
            if (player != null && seconds > 0 && on(Feature.AUTO_PROTECT)) {
                core.compat().platform().sendActionBar(player, lang.component(player, "public-remaining", "seconds", seconds));
                continue;
            }
            // The iterator's remove is used because the map is changed during the loop.
            active.remove();
            if (player != null && on(Feature.AUTO_PROTECT)) {
                lang.send(player, "public-ended");
            }
        }
    }

    /** Toggles the five-minute public-placement feature for the clicking player. */
    void publicPlacement(Player player) {
        if (off(player, Feature.AUTO_PROTECT)) return;
        long now = System.currentTimeMillis();
        Long previous = publicUntil.remove(player.getUniqueId());
        // A running session ends at once. A missing or expired one starts anew for 5 × 60 000 ms,
        // that is 300 000 ms.
        if (previous != null && previous > now) {
            lang.send(player, "public-ended");
        } else {
            publicUntil.put(player.getUniqueId(), now + 5 * 60_000L);
            lang.send(player, "public-placement");
        }
    }

    // --- The buddy menu ------------------------------------------------------

    /** Opens the trusted-player view used by the Buddy switch feature. */
    void openBuddies(Player player) {
        if (off(player, Feature.BUDDIES)) return;
        if (menu == null || menu.open(player, LocksMenu.BUDDIES) == PanelOpenResult.NONE) menuUnavailable(player);
    }

    /** One line when the menu is not available: the commands that remain. */
    private void menuUnavailable(Player player) {
        List<String> commands = new ArrayList<>();
        if (on(Feature.MANUAL)) commands.add(hint(player, "vlock", "info", null));
        if (passwords()) commands.add(hint(player, "vlock", "password", "password"));
        if (buddies()) commands.add(hint(player, "chestbuddy", "list", null));
        // The commands are joined with a spaced middle dot. Only commands whose features are
        // usable are listed, so the list can be empty.
        lang.send(player, "menu.unavailable", "commands", String.join(" \u00b7 ", commands));
    }

    /**
     * Registers the locks menu and the player menu entry. A failed menu
     * leaves /vlock with the info line.
     */
    private void registerMenu() {
        try {
            // A failure leaves menu null, which openMenu, openBuddies and password check before
            // using it.
            menu = new LocksMenu(this, core, lang);
            menu.register();
        } catch (RuntimeException | LinkageError failure) {
            menu = null;
            getLogger().warning("Locks menu not registered, /vlock shows the info line: " + failure);
        }
        try {
            LocksMenuEntries.register(this, core, lang);
        } catch (RuntimeException | LinkageError failure) {
            getLogger().fine("Player menu entry not registered: " + failure);
        }
    }

    /** Routes clicks to the menu owning the displayed inventory. */
    @EventHandler
    public void menuClick(InventoryClickEvent event) {
        // Only views whose top holder is a LocksChest are handled. Every click in such a view is
        // cancelled, including clicks in the player's own inventory below.
        if (!(event.getView().getTopInventory().getHolder() instanceof LocksChest chest)) return;
        event.setCancelled(true);
        // Clicks in the inventory below are cancelled and do nothing.
        if (event.getClickedInventory() != event.getView().getTopInventory()
                || !(event.getWhoClicked() instanceof Player player)) return;
        // The raw slot of the top inventory is passed on. Clicks by entities that are not players
        // stop before this.
        chest.click(player, event.getRawSlot());
    }

    /** Prevents dragging items into or out of the menu. */
    @EventHandler
    public void menuDrag(InventoryDragEvent event) {
        // A drag can put items into the top inventory without a click event, so it is cancelled
        // separately.
        if (event.getView().getTopInventory().getHolder() instanceof LocksChest) {
            event.setCancelled(true);
        }
    }

    // --- Delivery at login ---------------------------------------------

    /** Warns admins of unsaved locks and delivers pending buddy notices at login. */
    public void joined(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // A non-null saveProblem means a save of the store failed. Admins are told at every login
        // while it stays set.
        if (player.hasPermission("vystormlocks.admin") && store.saveProblem() != null) {
            lang.send(player, "unsaved");
        }
        // While buddies are off, pending notices are neither shown nor marked at login.
        if (!buddies()) return;
        try {
            // Each delivered notice is marked so it is not shown again.
            for (UUID owner : store.notices(player.getUniqueId())) {
                lang.send(player, "buddy-added-you", "player", name(owner));
                store.notified(owner, player.getUniqueId());
            }
        } catch (IOException failure) {
            fail(player, failure);
        }
    }

    // --- Buddy management -------------------------------------------------

    /** Whether the candidate could be added as a buddy: not the viewer and not yet a buddy. */
    boolean pickable(Player viewer, UUID candidate) {
        return !candidate.equals(viewer.getUniqueId()) && !buddiesOf(viewer).contains(candidate);
    }

    /** Addable online player names starting with the typed prefix. */
    List<String> addSuggestions(Player viewer, String prefix) {
        // Players the viewer cannot see are left out. The prefix compare ignores case, and an
        // empty prefix matches everyone.
        return Bukkit.getOnlinePlayers().stream()
                .filter(viewer::canSee)
                .filter(p -> pickable(viewer, p.getUniqueId()))
                .map(Player::getName)
                .filter(name -> name.regionMatches(true, 0, prefix, 0, prefix.length()))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /** Owned buddy names for the remove suggestion. */
    List<String> buddyNames(Player player) {
        return store.buddies(player.getUniqueId()).stream().map(this::name).toList();
    }

    /** An online player by exact name, else an offline one who has played before, or null. */
    private static OfflinePlayer resolve(String name) {
        // getPlayerExact needs the full name. The offline lookup is accepted only for someone who
        // has joined before, so an unknown name returns null.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return offline.hasPlayedBefore() ? offline : null;
    }

    /** Hides a node while the feature is switched off. */
    static CommandSpec.Builder gate(CommandSpec.Builder node, LocksPlugin p, Feature feature) {
        // visibleWhen re-reads enabled on each check, so a reload shows or hides nodes without
        // registering them again.
        return p == null ? node : node.visibleWhen(() -> enabled(p, feature));
    }

    // --- Command registration -------------------------------------------------

    /** Registers /vlock, /chestbuddy and the admin commands. */
    private void registerCommands() {
        // Recorded before registering so loadSettings can compare later switches with it.
        // Feature.Switches.without() is used when no switches have been read.
        commandSwitches = switches == null ? Feature.Switches.without() : switches;
        core.command().register(host, lang, vlock(this));
        core.command().register(host, lang, chestbuddy(this));
        new LocksAdmin(this, core, lang, store).register();
    }

    /** Resolves a UUID or a player name; reports unknown players. */
    UUID account(CommandSender sender, String input) {
        // A well-formed UUID is accepted as it is, even for a player who never joined. Anything
        // else goes through name resolution.
        try { return UUID.fromString(input); } catch (IllegalArgumentException ignored) {}
        OfflinePlayer player = resolve(input);
        if (player != null) return player.getUniqueId();
        lang.send(sender, "unknown-player", "player", input);
        return null;
    }

    /** Existing reservation in any double-chest part. */
    boolean reserved(Block block) {
        // A reservation on either half counts for the whole double chest.
        return parts(core.compat().platform(), block).stream().anyMatch(part -> store.reserved(key(part)));
    }

    static List<String> matchedMaterials(String pattern) {
        Patterns matcher = Patterns.of(List.of(pattern.toUpperCase(Locale.ROOT)));
        // Legacy materials and non-block materials are skipped, so a pattern that matches only
        // items triggers the warning in loadSettings.
        return Arrays.stream(Material.values()).filter(m -> !m.isLegacy() && m.isBlock())
                .map(Enum::name).filter(matcher::matches).toList();
    }

    /** Drops all in-memory access grants and selections; ownership stays in the store. */
    void resetAccess() {
        // Password unlocks and selections exist only in memory; owners, guests and buddies stay in
        // the store.
        unlocked.clear(); remembered.clear();
        selections.clear();
    }

    // --- Placeholders ----------------------------------------------------------

    /** Registers every placeholder through the core's placeholder service. */
    void registerPlaceholders(PlaceholderInterface registry) {
        // The anonymous Source reads the switches and the store field on each call, so
        // placeholders follow a reload.
        LocksPlaceholders.register(registry, host, new LocksPlaceholders.Source() {
            @Override public boolean on(Feature feature) { return LocksPlugin.this.on(feature); }
            @Override public LockStore store() { return LocksPlugin.this.store; }
        }, key -> lang == null ? key : lang.ref(key));
    }

    // --- The builder trees -----------------------------------------------------

    /** Sender-owned player lock controls; server-wide commands stay in admin. */
    static CommandSpec vlock(LocksPlugin p) {
        // The root opens the menu; it is player-only, needs USE and is hidden while LOCKS is off.
        // Each sub-command is hidden on its own feature, and each action checks off again, so a
        // hidden command typed anyway still gets the off message. remember takes 0 to 60 minutes.
        // grant resolves a player-name argument, while revoke takes any word so an absent player
        // can still be removed.
        return gate(CommandSpec.command("vlock"), p, Feature.LOCKS).aliases("lock").playerOnly()
                .permission(USE).executes(ctx -> p.openMenu(ctx.player()))
                .sub("remember", s -> gate(s, p, Feature.PASSWORDS)
                        .arg(Arg.integer("minutes", 0, 60)).executes(ctx -> p.remember(ctx.player(), (Integer) ctx.get("minutes"))))
                .sub("select", s -> gate(s, p, Feature.BUDDIES).executes(ctx -> p.select(ctx.player())))
                .sub("grant", s -> gate(s, p, Feature.BUDDIES).arg(Arg.playerName("player"))
                        .executes(ctx -> p.share(ctx.player(), ctx.input("player"), true)))
                .sub("revoke", s -> gate(s, p, Feature.BUDDIES).arg(Arg.word("player"))
                        .executes(ctx -> p.share(ctx.player(), ctx.input("player"), false)))
                .sub("public", s -> gate(s, p, Feature.AUTO_PROTECT).playerOnly()
                        .executes(ctx -> p.publicPlacement(ctx.player())))
                .sub("info", s -> gate(s, p, Feature.MANUAL).playerOnly().executes(ctx -> p.info(ctx.player())))
                .sub("on", s -> gate(s, p, Feature.MANUAL).playerOnly().executes(ctx -> p.protect(ctx.player())))
                .sub("off", s -> gate(s, p, Feature.MANUAL).playerOnly()
                        .executes(ctx -> p.unprotect(ctx.player())))
                .sub("password", s -> gate(s, p, Feature.PASSWORDS).playerOnly()
                        .arg(Arg.word("password").optional().suggests(List.of("clear")))
                        .executes(ctx -> p.password(ctx.player(), ctx.input("password"))))
                .sub("unlock", s -> gate(s, p, Feature.PASSWORDS).playerOnly()
                        .arg(Arg.word("password")).executes(ctx -> p.unlock(ctx.player(), (String) ctx.get("password"))))
                .build();
    }

    /**
     * The sub-commands have no gate of their own: the whole tree is hidden with BUDDIES, and each
     * action checks off again. Remove suggestions come from the stored buddies, matched on a
     * lower-cased prefix.
     */
    static CommandSpec chestbuddy(LocksPlugin p) {
        return gate(CommandSpec.command("chestbuddy"), p, Feature.BUDDIES).playerOnly().permission(USE)
                .executes(ctx -> p.openBuddies(ctx.player()))
                .sub("add", s -> s.playerOnly()
                        .arg(Arg.playerName("player").suggests((ctx, prefix) -> p.addSuggestions(ctx.player(), prefix)))
                        .executes(ctx -> p.buddyAdd(ctx.player(), (String) ctx.get("player"))))
                .sub("remove", s -> s.playerOnly().arg(Arg.word("player")
                        .suggests((ctx, prefix) -> p.buddyNames(ctx.player()).stream()
                                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))).toList()))
                        .executes(ctx -> p.buddyRemove(ctx.player(), (String) ctx.get("player"))))
                .sub("list", s -> s.playerOnly().executes(ctx -> p.buddyList(ctx.player())))
                .build();
    }

    /** /chestbuddy list. */
    void buddyList(Player player) {
        if (off(player, Feature.BUDDIES)) return;
        Set<UUID> list = store.buddies(player.getUniqueId());
        if (list.isEmpty()) {
            lang.send(player, "buddy-none", "command", hint(player, "chestbuddy", "add", "player"));
        } else {
            lang.send(player, "buddy-list", "players",
                    String.join(", ", list.stream().map(this::name).toList()));
        }
        // A second line lists the owners who shared locks with this player, sorted by name
        // ignoring case, and is sent only when there are any.
        Set<UUID> incoming = store.sharedBy(player.getUniqueId());
        if (!incoming.isEmpty()) {
            lang.send(player, "shared-by", "players", String.join(", ",
                    incoming.stream().map(this::name).sorted(String.CASE_INSENSITIVE_ORDER).toList()));
        }
    }
}
