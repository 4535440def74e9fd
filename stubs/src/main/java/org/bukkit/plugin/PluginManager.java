// Stand-in for Paper's API (not Paper's code): registers listeners and fires events by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * Registers even while the plugin is disabled, unlike Bukkit, which throws
     * IllegalPluginAccessException then.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    public void unregister(Listener listener) {
        handlers.removeIf(h -> h.listener() == listener);
    }

    public void unregisterAll() {
        handlers.clear();
    }

    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            // Matching by isInstance lets a handler for a superclass receive every subclass event,
            // while Bukkit dispatches through the fired event class's own HandlerList.
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
