/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plugins from their plugin.yml, enables and disables them, and calls events on the
 * listeners they registered.
 */
public final class PluginManager {
    private final Server server;
    private final Set<String> enabled = ConcurrentHashMap.newKeySet();
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Creates the main class that the plugin.yml on the class path names.
     */
    public JavaPlugin loadPlugin(File dataFolder) throws IOException, InvalidConfigurationException, ReflectiveOperationException {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IOException("No plugin.yml on the class path");
            }
            description.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
        // The plugin.yml is read from the class path and the argument is the data folder, while
        // Bukkit reads the plugin.yml inside the given jar.
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main", "")).getDeclaredConstructor().newInstance();
        plugin.init(server, description.getString("name", ""), dataFolder);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        enabled.add(plugin.getName());
        plugin.onEnable();
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        enabled.remove(plugin.getName());
        listeners.removeIf(registration -> registration.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
    }

    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(new Registration(listener, plugin));
    }

    /**
     * Calls every @EventHandler method whose parameter accepts the event.
     */
    public void callEvent(Event event) {
        for (Registration registration : listeners) {
            for (Method method : registration.listener().getClass().getMethods()) {
                // Handlers run in registration order, and event priority and ignoreCancelled are
                // not applied.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(registration.listener(), event);
                    } catch (IllegalAccessException | InvocationTargetException exception) {
                        // An exception from a handler reaches the caller here, while Bukkit logs
                        // it and still passes the event to the remaining handlers.
                        throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), exception);
                    }
                }
            }
        }
    }

    private record Registration(Listener listener, Plugin plugin) {
    }
}
