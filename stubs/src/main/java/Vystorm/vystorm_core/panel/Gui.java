// Core replacement: panels as text (click, input), old-client fallback, /vmenu, picker and tutorials.
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.Dialogs;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.PickedPlayer;
import Vystorm.vystorm_core.picker.PlayerPick;
import Vystorm.vystorm_core.playermenu.PlayerMenu;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.Clients;
import standin.Console;

public final class Gui {
    public interface PanelRegistry { Panels of(Plugin plugin); }

    public interface Pickers { void players(Plugin plugin, Player viewer, PlayerPick pick, PickReturn back); }

    private record Registered(Plugin plugin, PanelSpec spec) {}

    /** A panel open for one viewer. */
    private static final class View {
        final Registered registered;
        final String arg;
        final Map<String, Object> session = new HashMap<>();
        Panel panel;

        View(Registered registered, String arg) {
            this.registered = registered;
            this.arg = arg;
        }
    }

    private record Picking(PlayerPick pick, PickReturn back) {}

    private final Map<String, Registered> panels = new LinkedHashMap<>();
    private final Map<UUID, View> open = new HashMap<>();
    private final Map<UUID, Picking> picking = new HashMap<>();
    private final Map<String, YamlConfiguration> tutorials = new LinkedHashMap<>();
    private final PlayerMenu playerMenu = new PlayerMenu();
    private final Dialogs dialogs;

    public Gui(Dialogs dialogs) { this.dialogs = dialogs; }

    /** Adds the player verbs and /vmenu. */
    public void enable(Plugin core) {
        Console.playerVerb("click", this::click);
        Console.playerVerb("input", this::input);
        Console.playerVerb("pick", this::pick);
        Console.playerVerb("tutorial", this::tutorial);
        Console.playerVerb("playermenu", playerMenu::verb);
        CommandSpec.command("vmenu").playerOnly()
                .arg(Arg.word("panel").optional().suggests((ctx, prefix) -> panels.keySet().stream()
                        .filter(id -> panels.get(id).spec().category != null).toList()))
                .executes(ctx -> vmenu(ctx.player(), ctx.input("panel")))
                .build().register(core);
    }

    public PanelRegistry panels() { return plugin -> new Panels(this, plugin); }

    public PlayerMenu playerMenu() { return playerMenu; }

    public Pickers pickers() { return this::players; }

    /** Removes a menu entry; the tutorial is the one entry plug-ins remove. */
    public void unregisterMenu(Plugin plugin, String id) {
        if (id.equals("tutorial")) tutorials.remove(plugin.getName());
    }

    public void registerTutorial(Plugin plugin) {
        try (InputStream in = plugin.getResource("tutorial.yml")) {
            if (in != null) tutorials.put(plugin.getName(), YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void register(Plugin plugin, String id, PanelSpec spec) { panels.put(id, new Registered(plugin, spec)); }

    PanelOpenResult open(Player player, String id, String arg) {
        Registered registered = panels.get(id);
        if (registered == null || !registered.spec().access.test(player)) return PanelOpenResult.NONE;
        PanelSpec spec = registered.spec();
        if (Clients.old(player)) {
            if (spec.contextFallback != null && CoreApi.has("panel-fallback-context")) {
                spec.contextFallback.accept(player, new PanelContext(player, arg, new HashMap<>(), registered.plugin()));
            } else if (spec.fallback != null) {
                spec.fallback.accept(player);
            } else {
                return PanelOpenResult.NONE;
            }
            return PanelOpenResult.FALLBACK;
        }
        View view = new View(registered, arg);
        open.put(player.getUniqueId(), view);
        show(player, view);
        return PanelOpenResult.OPENED;
    }

    private void show(Player player, View view) {
        view.panel = view.registered.spec().render.apply(new PanelContext(player, view.arg, view.session, view.registered.plugin()));
        view.panel.render(player).forEach(line -> Lang.show(player, line));
    }

    /** Player verb: click <control id>; a button with a confirm asks first. */
    private void click(Player player, List<String> args) {
        View view = open.get(player.getUniqueId());
        Ui control = view == null || args.isEmpty() ? null : view.panel.find(args.get(0));
        if (control == null || control.kind.equals("input")) {
            player.sendMessage(view == null ? "No panel is open." : control == null ? "No such control." : "Type: input " + control.id + " <text>");
            return;
        }
        Function<PanelAction, Result> action = control.click != null ? control.click : a -> control.change.apply(a, args.get(0));
        if (control.confirmTitle == null) {
            act(player, view, action);
        } else {
            dialogs.confirm(view.registered.plugin(), player, control.confirmTitle, control.confirmText,
                    () -> act(player, view, action), () -> {}, p -> open.get(p.getUniqueId()) == view);
        }
    }

    /** Player verb: input <control id> <text>. */
    private void input(Player player, List<String> args) {
        View view = open.get(player.getUniqueId());
        Ui control = view == null || args.isEmpty() ? null : view.panel.find(args.get(0));
        String text = args.isEmpty() ? "" : String.join(" ", args.subList(1, args.size()));
        if (control == null || !control.kind.equals("input")) {
            player.sendMessage(view == null ? "No panel is open." : "No such input.");
        } else if (text.length() > control.maxLength) {
            player.sendMessage("At most " + control.maxLength + " characters.");
        } else {
            act(player, view, a -> control.change.apply(a, text));
        }
    }

    /** Runs a handler, shows its message, then closes and goes on or renders the panel again. */
    private void act(Player player, View view, Function<PanelAction, Result> handler) {
        PanelAction action = new PanelAction(player);
        Result result = handler.apply(action);
        if (result != null && result.message != null && !result.message.isBlank()) Lang.show(player, result.message);
        if (action.then != null) {
            open.remove(player.getUniqueId(), view);
            action.then.accept(player);
        } else if (action.refresh && open.get(player.getUniqueId()) == view) {
            show(player, view);
        }
    }

    /** /vmenu lists the menu panels the player may open; /vmenu <id> opens one. */
    private void vmenu(Player player, String id) {
        if (id != null) {
            Registered registered = panels.get(id);
            if (registered == null || registered.spec().category == null || open(player, id, null) == PanelOpenResult.NONE) {
                player.sendMessage("This menu is not available: " + id);
            }
            return;
        }
        player.sendMessage("== Menu ==");
        panels.forEach((key, registered) -> {
            PanelSpec spec = registered.spec();
            if (spec.category != null && spec.access.test(player)) {
                Lang.show(player, "[" + key + "] " + Lang.text(player, spec.title) + " (" + spec.category + ") - "
                        + Lang.text(player, spec.description));
            }
        });
    }

    private void players(Plugin plugin, Player viewer, PlayerPick pick, PickReturn back) {
        picking.put(viewer.getUniqueId(), new Picking(pick, back));
        Lang.show(viewer, "== " + Lang.text(viewer, pick.title()) + " ==");
        if (pick.subtitle() != null) Lang.show(viewer, pick.subtitle());
        List<String> names = pick.candidates(viewer).stream().map(PickedPlayer::name).toList();
        viewer.sendMessage(names.isEmpty() ? "Nobody to pick." : "Players: " + String.join(", ", names));
        viewer.sendMessage("Type: pick <player> | pick (nobody)");
    }

    /** Player verb: pick [player]; then back to the panel the picker returns to. */
    private void pick(Player viewer, List<String> args) {
        Picking current = picking.remove(viewer.getUniqueId());
        if (current == null) {
            viewer.sendMessage("No player picker is open.");
            return;
        }
        List<PickedPlayer> chosen = current.pick().candidates(viewer).stream()
                .filter(c -> !args.isEmpty() && c.name().equalsIgnoreCase(args.get(0))).toList();
        if (!args.isEmpty() && chosen.isEmpty()) {
            viewer.sendMessage(args.get(0) + " cannot be picked.");
            picking.put(viewer.getUniqueId(), current);
            return;
        }
        Result result = current.pick().pick(viewer, chosen);
        if (result.message != null && !result.message.isBlank()) Lang.show(viewer, result.message);
        open(viewer, current.back().panelId(), current.back().arg());
    }

    /** Player verb: tutorial; shows each registered tutorial's title and pages. */
    private void tutorial(Player player, List<String> args) {
        if (tutorials.isEmpty()) player.sendMessage("No tutorial is registered.");
        tutorials.values().forEach(tutorial -> {
            Lang.show(player, "== " + Lang.text(player, tutorial.getString("title")) + " ==");
            for (Map<?, ?> page : tutorial.getMapList("pages")) {
                Lang.show(player, "-- " + Lang.text(player, page.get("title")) + " --");
                Lang.show(player, page.get("text") instanceof List<?> lines ? String.join("\n", lines.stream().map(String::valueOf).toList())
                        : page.get("text"));
            }
        });
    }
}
