/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An in-memory proxy: registered backends and the players online on it.
 */
public final class ProxyServer {
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final ChannelRegistrar channelRegistrar = new ChannelRegistrar();
    private final Scheduler scheduler = new Scheduler();

    public RegisteredServer registerServer(ServerInfo info) {
        // Registering a name again, in any letter case, returns the existing server here even when
        // the ServerInfo differs, while Velocity throws IllegalArgumentException for a different
        // ServerInfo under that name.
        return servers.computeIfAbsent(info.getName().toLowerCase(), ignored -> new RegisteredServer(info));
    }

    /**
     * A login: the player joins the proxy and connects to the given backend.
     */
    public Player login(UUID id, String username, RegisteredServer server) {
        Player player = new Player(id, username);
        players.add(player);
        player.connect(server);
        return player;
    }

    public void disconnect(Player player) {
        player.connect(null);
        players.remove(player);
    }

    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(name == null ? null : servers.get(name.toLowerCase()));
    }

    public Collection<Player> getAllPlayers() {
        return List.copyOf(players);
    }

    public Optional<Player> getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUniqueId().equals(id)).findFirst();
    }

    public Optional<Player> getPlayer(String username) {
        return players.stream().filter(player -> player.getUsername().equalsIgnoreCase(username)).findFirst();
    }

    public ChannelRegistrar getChannelRegistrar() {
        return channelRegistrar;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }
}
