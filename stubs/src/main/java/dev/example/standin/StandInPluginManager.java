// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package dev.example.standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;

final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final JavaPluginLoader loader;
    private final StandInScheduler scheduler;
    private final Logger log;

    StandInPluginManager(JavaPluginLoader loader, StandInScheduler scheduler, Logger log) {
        this.loader = loader;
        this.scheduler = scheduler;
        this.log = log;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin loadPlugin(File jar) throws InvalidPluginException, InvalidDescriptionException {
        Plugin plugin = loader.loadPlugin(jar);
        plugins.add(plugin);
        return plugin;
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        loader.setEnabled(plugin, true);
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        loader.setEnabled(plugin, false);
        callEvent(new PluginDisableEvent(plugin));
        handlers.removeIf(h -> h.plugin() == plugin);
        scheduler.cancelTasks(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so private or package-private @EventHandler methods are
        // never registered, whereas Bukkit also registers the listener class's own declared
        // methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                // public methods of a non-public listener class still need this to be invoked
                method.setAccessible(true);
                // The annotation's ignoreCancelled setting is not kept, so handlers get cancelled
                // events too; Bukkit skips them when it is true.
                handlers.add(new Handler(plugin, listener, method, annotation.priority()));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0].isInstance(event)) {
                matching.add(h);
            }
        }
        matching.sort(Comparator.comparing(Handler::priority)); // stable: keeps registration order
        for (Handler h : matching) {
            try {
                h.method().invoke(h.listener(), event);
            } catch (Throwable t) {
                Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                log.severe("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.plugin().getName() + ": " + cause);
            }
        }
    }
}
