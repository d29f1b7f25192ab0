/*
 * Test fixture that owns a stub Server and one world. write seeds the data folder and must come
 * before start, which loads CoreChatX through the plugin manager and enables it. join adds online
 * players, before or after start. A log handler gathers warnings into a shared list from just
 * before enable until stop.
 */
package me.dalvovex.corechatx.paper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A server stand-in with one world that loads CoreChatX from plugin.yml, as a host would, and
 * keeps the warnings it logs.
 */
final class TestServer {
    final Server server = new Server();
    final World world = new World("world");
    final Path dataFolder;
    /**
     * A copy-on-write list, so records published from other threads can be read while a test
     * iterates.
     */
    final List<String> warnings = new CopyOnWriteArrayList<>();
    CoreChatX plugin;
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Keeps WARNING and SEVERE, and stores the raw message without formatting its
            // parameters.
            if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                warnings.add(record.getMessage());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    TestServer(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    TestServer write(String file, String content) throws IOException {
        Files.writeString(dataFolder.resolve(file), content);
        return this;
    }

    Player join(String name) {
        // A name-based UUID gives the same id for the same name on every server, so a second
        // server sees the same player.
        return server.join(new Player(UUID.nameUUIDFromBytes(name.getBytes()), name, new Location(world, 0, 64, 0)));
    }

    CoreChatX start() throws Exception {
        plugin = (CoreChatX) server.getPluginManager().loadPlugin(dataFolder.toFile());
        // Attached after load but before enable, so warnings logged while enabling are caught.
        Logger.getLogger(plugin.getName()).addHandler(handler);
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    void stop() {
        server.getPluginManager().disablePlugin(plugin);
        // Loggers are global by name, so removing the handler stops later servers in the same JVM
        // from writing into this list.
        Logger.getLogger(plugin.getName()).removeHandler(handler);
    }
}
