/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * An in-memory server: online players, a scheduler, a plugin manager and plugin-message channels.
 * join, quit and chat do what a connecting, leaving or chatting client would.
 */
public final class Server {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final Messenger messenger = new Messenger();

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public Player getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    /**
     * join fires no PlayerJoinEvent, unlike a client joining a real server; quit does fire
     * PlayerQuitEvent.
     */
    public Player join(Player player) {
        player.setOnline(true);
        players.add(player);
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        players.remove(player);
    }

    /**
     * Calls the chat event, then shows the line it carries to every online player.
     */
    public void chat(Player sender, String text) {
        AsyncChatEvent event = new AsyncChatEvent(sender, Component.text(text));
        pluginManager.callEvent(event);
        Component line = Component.text("<" + sender.getName() + "> ").append(event.message());
        players.forEach(player -> player.sendMessage(line));
    }
}
