// Core replacement: a handler at a stage: PROTECT at HIGH, OBSERVE at MONITOR skipping cancelled events.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class EventStages {
    public <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, Consumer<E> handler) {
        boolean observe = stage == EventStage.OBSERVE;
        Bukkit.getPluginManager().registerEvent(type, new Listener() {}, observe ? EventPriority.MONITOR : EventPriority.HIGH,
                (listener, event) -> handler.accept(type.cast(event)), plugin, observe);
    }
}
