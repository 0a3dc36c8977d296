// Core replacement: the core plug-in, the services its callers reach through it, and its console verbs.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFiles;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.blocks.EditedChunk;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Gui;
import Vystorm.vystorm_core.region.AreaFlags;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import standin.Console;

public final class API extends JavaPlugin {
    public interface Langs { Lang register(Plugin plugin); }
    public interface Priority { EventStages stages(); }
    public interface Tasks { Timer of(Plugin plugin, String name); }
    public interface Timer { BukkitTask timer(long delay, long period, Runnable task); }
    public interface Compat { PlatformCompatInterface platform(); }
    public interface Data { Files files(); }
    public interface Files { void write(Path file, YamlConfiguration yaml) throws IOException; }
    public interface Area { AreaFlags flags(); }
    public interface Settings { ConfigEditorInterface config(); }
    public interface Admin { Updates updates(); }
    public interface Updates { void spigot(Plugin plugin, int resource); }

    /** Commands built from a spec; visibility is read at each completion, so a refresh sends nothing. */
    public static final class Commands {
        public void register(Plugin plugin, Lang lang, CommandSpec spec) { spec.register(plugin); }

        public void refresh() {}
    }

    private final EventStages stages = new EventStages();
    private final PlatformCompatInterface platform = new PlatformCompatInterface();
    private final PlaceholderInterface placeholders = new PlaceholderInterface();
    private final AreaFlags flags = new AreaFlags();
    private final ConfigEditorInterface config = new ConfigEditorInterface();
    private final Dialogs dialogs = new Dialogs();
    private final Gui gui = new Gui(dialogs);
    private final Commands commands = new Commands();
    /** The version in plugin.yml. */
    String version;

    @Override
    public void onEnable() {
        try (Reader in = new InputStreamReader(getResource("plugin.yml"), StandardCharsets.UTF_8)) {
            version = YamlConfiguration.loadConfiguration(in).getString("version");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CoreApi.running = this;
        Console.verb("flag", flags::verb);
        Console.verb("config", config::verb);
        Console.verb("placeholder", placeholders::placeholderVerb);
        Console.verb("ranking", placeholders::rankingVerb);
        Console.verb("fill", EditedChunk::fill);
        dialogs.enable();
        gui.enable(this);
    }

    @Override
    public void onDisable() {
        CoreApi.running = null;
    }

    public Langs lang() { return Lang::register; }

    public Commands command() { return commands; }

    public Dialogs dialogs() { return dialogs; }

    public Gui gui() { return gui; }

    public Priority priority() { return () -> stages; }

    public Tasks tasks() {
        return (plugin, name) -> (delay, period, task) -> getServer().getScheduler().runTaskTimer(plugin, task, delay, period);
    }

    public Compat compat() { return () -> platform; }

    public Data data() { return () -> AtomicFiles::write; }

    public PlaceholderInterface placeholders() { return placeholders; }

    public Area area() { return () -> flags; }

    public Settings settings() { return () -> config; }

    public Admin admin() {
        return () -> (plugin, resource) -> getLogger().info("Update check for " + plugin.getName()
                + " (resource " + resource + ") is not made: no network here.");
    }

    /** Registers the plug-in's tutorial.yml, read through its own getResource. */
    public void registerTutorial(Plugin plugin) { gui.registerTutorial(plugin); }
}
