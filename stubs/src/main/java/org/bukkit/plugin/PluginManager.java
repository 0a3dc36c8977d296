// Stand-in for the Bukkit API's PluginManager: listeners by priority, event calls, disabling.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class PluginManager {
    private record Handler(Class<? extends Event> type, Listener listener, EventPriority priority,
                           EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Handler(type, listener, priority, executor, plugin, ignoreCancelled));
        // A stable sort keeps registration order within one priority.
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Wires only the listener's methods annotated with EventHandler. */
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here; Bukkit also registers the listener class's own
        // non-public EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            // The listener's class need not be public.
            method.setAccessible(true);
            registerEvent((Class<? extends Event>) method.getParameterTypes()[0], listener, annotation.priority(),
                    (l, event) -> {
                        try { method.invoke(l, event); }
                        catch (InvocationTargetException e) { throw new EventException(e.getCause()); }
                        catch (IllegalAccessException e) { throw new EventException(e); }
                    }, plugin, annotation.ignoreCancelled());
        }
    }

    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.type().isInstance(event) || !handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { handler.executor().execute(handler.listener(), event); }
            catch (EventException | RuntimeException failure) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(),
                        failure instanceof EventException ? failure.getCause() : failure);
            }
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof org.bukkit.plugin.java.JavaPlugin java) || !java.isEnabled()) return;
        java.setEnabled(false);
        handlers.removeIf(h -> h.plugin() == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
        Bukkit.getServer().getServicesManager().unregisterAll(plugin);
    }
}
