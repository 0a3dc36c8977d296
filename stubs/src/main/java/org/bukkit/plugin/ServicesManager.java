// Stand-in for the Bukkit API's ServicesManager: one provider per service, the latest kept.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ServicesManager {
    private record Registration(Object provider, Plugin plugin) {}

    private final Map<Class<?>, Registration> services = new LinkedHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.put(service, new Registration(provider, plugin));
    }

    /** Stand-in only: the registered services by type, as the console's service verb reads them. */
    public Map<Class<?>, Object> providers() {
        Map<Class<?>, Object> out = new LinkedHashMap<>();
        services.forEach((type, registration) -> out.put(type, registration.provider()));
        return out;
    }

    /** Stand-in only: drops a disabled plug-in's services. */
    public void unregisterAll(Plugin plugin) { services.values().removeIf(r -> r.plugin() == plugin); }
}
