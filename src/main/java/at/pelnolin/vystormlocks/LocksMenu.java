/*
 * Builds the locks panel and turns its controls into plugin calls. Opening first settles on a
 * target argument: an explicit one, the key of the protectable block in the player's sight, or the
 * no-target marker. While the open call runs, that argument is kept in `opening` so the older
 * chest fallback can read it. On each render the target is fixed in the panel session and checked
 * again as a real block in reach. A `View` is then computed and handed to the static `build`. Each
 * button closure re-resolves the block when clicked, and `result` refreshes the page and turns a
 * plugin message into a panel result.
 */
package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * The locks panel, opened from {@code /vmenu}: protect, unprotect or set a password on the
 * container the player is looking at, and manage their chest buddies.
 *
 * <p>State lives in {@link LocksPlugin} and {@link LockStore}; this class only turns a targeted
 * block into panel rows and the panel's actions back into plugin calls.
 */
final class LocksMenu {

    /** Panel id. */
    static final String PANEL = "locks";

    /**
     * Target argument that shows only the buddy list. Real keys are {@code worldUuid:x:y:z}, so
     * this cannot collide with one.
     */
    static final String BUDDIES = "buddies";

    /** Target argument for a panel opened without a container. */
    private static final String NO_TARGET = "none";

    private final LocksPlugin plugin;
    private final API core;
    private final Lang lang;
    /**
     * Panel registry scoped to the plugin's host; `register` and `open` both go through it.
     */
    private final Panels panels;

    /**
     * Target of the panel being opened, by viewer, so the fallback chest view can pick it up
     * while {@link #open(Player, String)} runs.
     */
    private final Map<UUID, String> opening = new HashMap<>();

    /** Maximum distance at which a named block may be acted on. */
    static final double REACH = 8.0;

    LocksMenu(final LocksPlugin plugin, final API core, final Lang lang) {
        this.plugin = plugin;
        this.core = core;
        this.lang = lang;
        this.panels = core.gui().panels().of(plugin.host());
    }

    /** Registers the panel and its player-menu category. */
    void register() {
        final PanelSpec.Builder spec = PanelSpec.builder(lang.ref("menu.title"))
                .access(this::access)
                .render(this::render)
                .dialogFallback(true)
                .menu(MenuCategory.BUILDING, Material.CHEST, lang.ref("menu.vmenu-desc"));

        // Newer cores pass the panel argument to the fallback themselves. Older ones read
        // `opening`, which holds an entry only while `open(Player, String)` runs, so a fallback
        // raised outside that call gets null.
        if (CoreApi.has("panel-fallback-context")) {
            // Newer cores hand the panel argument to the fallback directly.
            LocksPicks.contextFallback(spec, (player, arg) -> LocksChest.open(this, player, arg));

        } else {
            spec.fallback(player -> LocksChest.open(this, player, opening.get(player.getUniqueId())));
        }

        // `access` and `render` are method references, so every open and re-render reads the
        // plugin's current state.
        panels.register(PANEL, spec.build());
    }

    /** Who may open it at all; a container's owner is not necessarily the person looking at it. */
    boolean access(final Player player) {
        // All three must hold; a disabled host or the locks feature being off denies everyone,
        // whatever their permissions.
        return plugin.host().isEnabled() && plugin.on(Feature.LOCKS)
                && player.hasPermission("vystormlocks.use");
    }

    /** Opens the panel on the container the player is looking at. */
    PanelOpenResult open(final Player player) {
        // Null means there is no explicit argument, so `targetArg` falls back to the block the
        // player is looking at.
        return open(player, targetArg(player, null));
    }

    /**
     * The explicit argument if one is given, otherwise the key of the protectable block the
     * player is looking at, otherwise {@link #NO_TARGET}.
     */
    String targetArg(final Player player, final String explicit) {
        // An empty string counts as no argument at all.
        if (explicit != null && !explicit.isEmpty()) {
            return explicit;
        }
        // Looks up to 6 blocks along the line of sight. `block` later checks the same key again
        // against `REACH`, measured from the block centre to the player's location.
        final Block block = player.getTargetBlockExact(6);
        // A miss, or a block that cannot be protected, gives `NO_TARGET`. That value has no
        // colons, so `parse` rejects it and `block` returns null, and the page then shows the
        // no-target state.
        return block != null && plugin.protectable(block) ? LocksPlugin.key(block) : NO_TARGET;
    }

    /** Opens the panel on {@code arg}, remembering it for the fallback while the open runs. */
    PanelOpenResult open(final Player player, final String arg) {
        // Stored before the open and removed in `finally`, so the entry is cleared even if the
        // open throws.
        opening.put(player.getUniqueId(), arg);
        try {
            return panels.open(player, PANEL, arg);

        } finally {
            opening.remove(player.getUniqueId());
        }
    }

    LocksPlugin plugin() {
        return plugin;
    }

    API core() {
        return core;
    }

    Lang lang() {
        return lang;
    }

    /**
     * The protectable block a key names, but only if it is in the player's world and within
     * {@link #REACH}.
     */
    Block block(final Player player, final String arg) {
        // `parse` has already checked the shape of the key. Because `parts[0]` parsed as a UUID,
        // it is not empty, so `sep` is greater than zero here.
        final Optional<int[]> pos = parse(arg);
        if (pos.isEmpty()) {
            return null;
        }

        final int sep = arg.indexOf(':');

        final UUID worldId;
        try {
            // This parse is expected to succeed after `parse`; the catch keeps the method
            // returning null rather than throwing.
            worldId = UUID.fromString(arg.substring(0, sep));

        } catch (final IllegalArgumentException bad) {
            return null;
        }

        // An unloaded or unknown world gives null. A key from another world is refused, even at
        // the same coordinates.
        final World world = Bukkit.getWorld(worldId);
        if (world == null || !world.equals(player.getWorld())) {
            return null;
        }

        final int[] p = pos.get();
        // Compares against the block centre. For example, block 10,64,-3 becomes 10.5,64.5,-2.5,
        // and its squared distance is compared with 8*8 = 64, which avoids a square root.
        final Location at = new Location(world, p[0] + .5, p[1] + .5, p[2] + .5);
        if (at.distanceSquared(player.getLocation()) > REACH * REACH) {
            return null;
        }

        final Block block = world.getBlockAt(p[0], p[1], p[2]);
        // Checked again because the block at these coordinates may have changed since the key was
        // made.
        return plugin.protectable(block) ? block : null;
    }

    /** Reads {@code worldUuid:x:y:z}. */
    static Optional<int[]> parse(final String arg) {
        // Null, empty and over-long strings are rejected before any splitting.
        if (arg == null || arg.isEmpty() || arg.length() > 120) {
            return Optional.empty();
        }

        // `split` drops trailing empty strings, so "uuid:1:2:" yields 3 parts and is rejected.
        final String[] parts = arg.split(":");
        if (parts.length != 4) {
            return Optional.empty();
        }

        // `NumberFormatException` is an `IllegalArgumentException`, so one catch covers a bad UUID
        // as well as a non-numeric or overflowing coordinate such as 3000000000.
        try {
            UUID.fromString(parts[0]);
            return Optional.of(new int[] {
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]) });

        } catch (final IllegalArgumentException bad) {
            return Optional.empty();
        }
    }

    /** Everything the page draws, computed once so the panel stays presentation. */
    View view(final Player player, final Block block, final boolean buddiesTab) {
        // `owner` stays null when the block is unlocked, and `build` reads that as the free state.
        // `manages` and `password` are only set for a locked block.
        boolean target = block != null;
        String owner = null;
        boolean manages = false;
        boolean password = false;

        if (target) {
            final Optional<Map.Entry<String, LockStore.Lock>> lock = plugin.lockOf(block);
            if (lock.isPresent()) {
                final LockStore.Lock l = lock.get().getValue();
                owner = plugin.name(l.owner());
                // The owner or anyone holding the bypass permission manages the lock.
                manages = l.owner().equals(player.getUniqueId())
                        || player.hasPermission("vystormlocks.bypass");
                password = l.hasPassword();
            }
        }

        final List<Buddy> buddies = new ArrayList<>();
        for (final UUID id : plugin.buddiesOf(player)) {
            buddies.add(new Buddy(id, plugin.name(id)));
        }
        // Sorted case-insensitively with the root locale, so the order does not depend on the
        // server's default locale.
        buddies.sort(Comparator.comparing(b -> b.name().toLowerCase(Locale.ROOT)));

        // With no target the label is empty and `enforced` is true, so no area warning is shown.
        return new View(target, owner, manages, password, plugin.on(Feature.MANUAL),
                plugin.passwords(), plugin.buddies(), buddies,
                target ? LocksPlugin.targetLabel(block) : "",
                // Whether locks are enforced at this block; without a target there is nothing to warn about.
                !target || plugin.enforced(block),
                buddiesTab);
    }

    /** Handlers for the page's controls. */
    interface Actions {
        /**
         * Each handler returns the result the panel shows to the clicking player.
         */
        Result protect(PanelAction a);

        Result unprotect(PanelAction a);

        Result password(PanelAction a, String value);

        Result clearPassword(PanelAction a);

        Result unlock(PanelAction a, String value);

        Result addBuddy(PanelAction a);

        Result removeBuddy(PanelAction a, Buddy buddy);
    }

    /**
     * The target this viewer's panel session holds: chosen on the first render and reused on
     * every re-render after it.
     */
    String sessionTarget(final PanelContext ctx) {
        // The target is stored in the session so a refresh keeps the same container, even after
        // the player has looked elsewhere. Only the first render works it out, from the panel
        // argument or the player's line of sight.
        String arg = (String) ctx.session().get("locks-target");
        if (arg == null) {
            arg = targetArg(ctx.player(), ctx.arg());
        }

        // Written on every render; after the first one it stores the same value again.
        ctx.session().put("locks-target", arg);
        return arg;
    }

    /** Renders this page. */
    Panel render(final PanelContext ctx) {
        final Player player = ctx.player();
        final String arg = sessionTarget(ctx);
        final Block block = block(player, arg);
        // With the `BUDDIES` argument, `block` returns null because parsing fails. The view then
        // has no target and `buddiesOnly` is true.
        final View view = view(player, block, BUDDIES.equals(arg));

        // The closures capture the key `arg`, not `block`, so each click checks the container
        // again at that moment.
        return build(view, lang::ref, ctx::component, new Actions() {

            @Override
            public Result protect(final PanelAction a) {
                return withBlock(a, arg, b -> plugin.protect(a.player(), b));
            }

            @Override
            public Result unprotect(final PanelAction a) {
                return withBlock(a, arg, b -> plugin.unprotect(a.player(), b));
            }

            @Override
            public Result password(final PanelAction a, final String value) {
                return withBlock(a, arg, b -> plugin.password(a.player(), b, value));
            }

            @Override
            public Result clearPassword(final PanelAction a) {
                return withBlock(a, arg, b -> plugin.password(a.player(), b, null));
            }

            @Override
            public Result unlock(final PanelAction a, final String value) {
                return withBlock(a, arg, b -> plugin.unlock(a.player(), b, value));
            }

            @Override
            public Result addBuddy(final PanelAction a) {
                return LocksMenu.this.addBuddy(a, arg);
            }

            @Override
            public Result removeBuddy(final PanelAction a, final Buddy buddy) {
                // Buddy removal needs no container, so it skips `withBlock`.
                return result(a, plugin.removeBuddy(a.player(), buddy.id(), buddy.name()));
            }
        });
    }

    /** Builds the page from a {@link View}. */
    static Panel build(final View v, final java.util.function.Function<String, Object> ref,
            final Text text, final Actions actions) {
        // Static and fed only its arguments: the text, the actions and the `View`.
        final Panel panel = Panel.page(ref.apply("menu.title")).size(Panel.Size.MEDIUM);

        // Tab bar: this page, and a tab that leaves for the main menu.
        panel.child(Ui.tabs("navigation")
                .lazyTab("locks", ref.apply("menu.title"))
                .lazyTab("hub", ref.apply("menu.back"))
                .select("locks")
                .onTab((action, tab) -> {
                    // Any other tab, including this page's own, is accepted without doing
                    // anything.
                    if ("hub".equals(tab)) {
                        action.closeAndThen(p -> p.performCommand("vmenu"));
                    }
                    return Result.ok();
                }));

        final Ui.Section container = listLayout(Ui.section(ref.apply("menu.container")));

        // There are three states: no target, a free container (`owner` null), or a locked one.
        if (!v.target()) {
            container.child(Ui.text(ref.apply("menu.no-target")).style(Ui.TextStyle.MUTED));

        } else if (v.owner() == null) {
            container.child(Ui.text(ref.apply("menu.free")).style(Ui.TextStyle.MUTED));
            // The protect button appears only when the manual feature is on; otherwise a free
            // container shows just the text.
            if (v.manual()) {
                container.child(Ui.button("protect")
                        .label(ref.apply("menu.protect"))
                        .icon(Ui.item("minecraft:tripwire_hook", null))
                        .primary()
                        .onClick(actions::protect));
            }

        } else {
            // The key depends on two flags. With the passwords feature off it is
            // "menu.owner-only". With it on and a password set it is "menu.owner-password".
            // Otherwise it is "menu.owner".
            container.child(Ui.text(text.of(
                    !v.passwords() ? "menu.owner-only"
                            : (v.password() ? "menu.owner-password" : "menu.owner"),
                    "owner", v.owner())));

            // Managers get the edit controls. Others see an unlock field only when the lock has a
            // password and passwords are enabled; otherwise they see only the owner line.
            if (v.manages()) {
                if (v.manual()) {
                    container.child(Ui.button("unprotect")
                            .label(ref.apply("menu.unprotect"))
                            .icon(Ui.item("minecraft:barrier", null))
                            .danger()
                            .confirm(ref.apply("menu.unprotect-title"),
                                    text.of("menu.unprotect-text", "target", v.targetLabel()))
                            .onClick(actions::unprotect));
                }

                if (v.passwords()) {
                    container.child(Ui.input("password", ref.apply("menu.password"))
                            .placeholder(ref.apply("menu.password-hint"))
                            .maxLength(64)
                            .tooltip(ref.apply("menu.password-hint"))
                            .onChange(actions::password));

                    // Clearing calls `password` with null through `clearPassword`, so the button
                    // is offered only when a password exists.
                    if (v.password()) {
                        container.child(Ui.button("clear-password")
                                .label(ref.apply("menu.clear-password"))
                                .icon(Ui.item("minecraft:shears", null))
                                .onClick(actions::clearPassword));
                    }
                }

            } else if (v.password() && v.passwords()) {
                container.child(Ui.input("unlock", ref.apply("menu.unlock"))
                        .placeholder(ref.apply("menu.unlock-hint"))
                        .maxLength(64)
                        .tooltip(ref.apply("menu.unlock-hint"))
                        .onChange(actions::unlock));
            }
        }

        // Shown to managers and non-managers alike whenever the container's area does not enforce
        // locks.
        if (v.target() && !v.enforced()) {
            container.child(Ui.text(ref.apply("menu.area-inactive")));
        }

        // The buddies-only view leaves the container section out.
        if (!v.buddiesOnly()) {
            // In the buddies-only view the section is still built but never attached.
            panel.child(container);
        }

        // Shown only when the buddies feature is on, in the normal view as well as the
        // buddies-only one.
        if (v.buddiesOn()) {
            final Ui.Section buddies = listLayout(Ui.section(
                    text.of("menu.buddies", "count", v.buddies().size())));

            buddies.child(Ui.button("add-buddy")
                    .label(ref.apply("menu.add-buddy"))
                    .icon(Ui.item("minecraft:name_tag", null))
                    .primary()
                    .tooltip(ref.apply("menu.add-buddy-hint"))
                    .onClick(actions::addBuddy));

            if (v.buddies().isEmpty()) {
                buddies.child(Ui.text(ref.apply("menu.buddies-none")).style(Ui.TextStyle.MUTED));
            }

            for (final Buddy buddy : v.buddies()) {
                // The buddy's UUID goes into the control id, so each buddy's button id is unique.
                buddies.child(Ui.button("buddy-" + buddy.id())
                        .label(buddy.name())
                        .icon(Ui.item("minecraft:player_head", null))
                        .danger()
                        .tooltip(ref.apply("menu.buddy-remove-hint"))
                        .confirm(ref.apply("menu.buddy-remove-title"),
                                text.of("menu.buddy-remove-text", "player", buddy.name()))
                        .onClick(a -> actions.removeBuddy(a, buddy)));
            }

            panel.child(buddies);
        }

        return panel;
    }

    /** Uses the list layout where the core supports it, otherwise keeps the section as it is. */
    static Ui.Section listLayout(final Ui.Section section) {
        // Checked on every call, so no core capability is cached.
        return CoreApi.has("panel-list-layout") ? section.list() : section;
    }

    /** Runs {@code action} against the block this page means, refusing if the target has gone. */
    private Result withBlock(final PanelAction a, final String arg,
            final java.util.function.Function<Block, LocksPlugin.Msg> action) {
        // If the block has changed, is out of reach, or is in another world, the player gets the
        // "no-target" error and the plugin is not called.
        final Block block = block(a.player(), arg);
        if (block == null) {
            return Result.error(lang.plain(a.player(), "no-target"));
        }
        return result(a, action.apply(block));
    }

    /** Refreshes the page and reports the message. */
    Result result(final PanelAction a, final LocksPlugin.Msg msg) {
        // The refresh happens for success and failure alike, so the page always shows the state
        // after the action.
        a.refresh();
        final String text = lang.plain(a.player(), msg.key(), msg.args());
        return msg.ok() ? Result.ok(text) : Result.error(text);
    }

    /**
     * Adds a buddy: through the core's player picker where it is available, otherwise through a
     * text prompt for the name.
     */
    private Result addBuddy(final PanelAction a, final String arg) {
        final LocksPlugin.Msg off = plugin.offMsg(Feature.BUDDIES);
        // A non-null message means the buddies feature is off. It is reported through `result`,
        // which also refreshes the page.
        if (off != null) {
            return result(a, off);
        }

        // The picker code lives in `LocksPicks` so this class loads on cores without it. A
        // capability check that passes while the classes are missing surfaces as a `LinkageError`
        // at this call.
        if (CoreApi.has("player-picker")) {
            try {
                return LocksPicks.pickBuddy(this, a, arg);

            } catch (final LinkageError olderCore) {
                // The core advertised the picker but its classes are missing; fall back to the prompt.
                plugin.getLogger().fine("Player picker not available: " + olderCore);
            }
        }

        // Close the panel first, then ask for the name.
        a.closeAndThen(p -> promptBuddy(p, arg));
        // Succeeds without a message, because the outcome is reported by the prompt after the
        // panel closes.
        return Result.ok();
    }

    /** Asks for a buddy's name in a text prompt, used where no player picker is available. */
    void promptBuddy(final Player player, final String arg) {
        // `plugin.hint` supplies the command text that `prompt` tells the player to use if dialogs
        // are unavailable.
        prompt(player, "menu.prompt-buddy-title", "menu.prompt-buddy",
                plugin.hint(player, "chestbuddy", "add", "player"),
                text -> {
                    // Blank input is ignored; anything else is trimmed before it is added.
                    if (!text.isBlank()) {
                        plugin.buddyAdd(player, text.trim());
                    }
                }, arg);
    }

    /**
     * Asks a question in a dialog and reopens the page afterwards; if dialogs are not available,
     * tells the player which command to run instead.
     */
    void prompt(final Player player, final String titleKey, final String questionKey,
            final String command, final Consumer<String> submit, final String arg) {
        try {
            // An open chest view from this plugin would sit under the dialog, so close it first.
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof LocksChest) {
                player.closeInventory();
            }

            // The submit and cancel callbacks both reopen the page on the same `arg`, and only if
            // the player is still online. The last argument gives the dialog the condition under
            // which it is still valid: the player is online and still passes `access`.
            core.dialogs().prompt(plugin.host(), player,
                    lang.ref(titleKey), lang.ref(questionKey), "",
                    text -> {
                        submit.accept(text);
                        if (player.isOnline()) {
                            // Reopen the page so it shows the result.
                            open(player, arg);
                        }
                    },
                    // Cancelled: reopen the page as it was.
                    () -> {
                if (player.isOnline()) {
                    open(player, arg);
                }
                    },
                    p -> p.isOnline() && access(p));

        } catch (final RuntimeException | LinkageError noDialog) {
            plugin.getLogger().fine("Text prompt not available: " + noDialog);
            // Any runtime error or missing class leads here, and the player is told which command
            // to run instead.
            lang.send(player, "menu.prompt-failed", "command", command);
        }
    }

    /** One buddy: an id to act on and a name to show. */
    record Buddy(UUID id, String name) {
    }

    /** What the page draws, resolved by {@link #view}. */
    record View(boolean target, String owner, boolean manages, boolean password, boolean manual,
                boolean passwords, boolean buddiesOn, List<Buddy> buddies, String targetLabel,
                boolean enforced, boolean buddiesOnly) {
    }

    /** Resolves a message key with its placeholders for the viewer. */
    @FunctionalInterface
    interface Text {
        /** Resolves a Lang key against the viewer's language, with its placeholders. */
        Object of(String key, Object... args);
    }
}
