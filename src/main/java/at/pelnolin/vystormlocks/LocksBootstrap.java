/*
 * Checks the Core version on enable and only then creates and starts LocksPlugin. It keeps that
 * plugin as the delegate for shutdown and for serving tutorial resources.
 */
package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core.CoreApi;

import java.io.InputStream;

import org.bukkit.plugin.java.JavaPlugin;

/** Core gate for the full plugin. The full plugin is created only after the version check passes. */
public final class LocksBootstrap extends JavaPlugin {
    /** The oldest supported Vystorm Core version. */
    static final String MIN_CORE = "0.84.0";

    /** The full plugin while enabled. */
    private Object delegate;

    private Runnable stop;

    /**
     * The full plugin, when active.
     *
     * @return the active full plugin, or null when it is not enabled
     */
    public Object fullPlugin() {
        return delegate;
    }

    /**
     * Tutorial files are handed to the full plugin once it is active; names such as tutorial.yml
     * or tutorial_de.yml match, while tutorial-de.yml is returned unchanged.
     */
    @Override
    public InputStream getResource(String filename) {
        InputStream input = super.getResource(filename);
        if (input == null || delegate == null) {
            return input;
        }
        if (!(delegate instanceof LocksPlugin full)) {
            return input;
        }
        if (!filename.matches("tutorial(?:_[a-z_]+)?\\.yml")) {
            return input;
        }
        return full.tutorial(input);
    }

    @Override
    public void onEnable() {
        if (!CoreApi.atLeast(MIN_CORE)) {
            getLogger().severe("Vystorm Core " + MIN_CORE + " or newer is required; please update Core first.");
            // The full plugin is never created here, so stop stays null and onDisable has nothing
            // to run.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        LocksPlugin full = new LocksPlugin(this);
        delegate = full;
        stop = full::onDisable;
        full.onEnable();
    }

    @Override
    public void onDisable() {
        // The delegate is cleared before stopping, so resource requests during shutdown get the
        // raw files.
        delegate = null;
        if (stop != null) {
            stop.run();
        }
        stop = null;
    }
}
