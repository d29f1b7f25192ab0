/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.player.TabList;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.util.GameProfile;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * A connected player with a current backend, a tab list and the chat completions it was sent.
 */
public final class Player {
    private final GameProfile profile;
    private final TabList tabList = new TabList();
    private volatile ServerConnection currentServer;
    private volatile List<String> customChatCompletions = List.of();

    public Player(UUID id, String username) {
        this.profile = new GameProfile(id, username);
    }

    public UUID getUniqueId() {
        return profile.id();
    }

    public String getUsername() {
        return profile.name();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    /**
     * Fixed at 0 here; Velocity reports the measured ping, or -1 when it is unknown.
     */
    public long getPing() {
        return 0L;
    }

    public TabList getTabList() {
        return tabList;
    }

    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(currentServer);
    }

    /**
     * Moves the player to a backend, leaving the previous one; null leaves without joining another.
     */
    public void connect(RegisteredServer server) {
        if (currentServer != null) {
            currentServer.server().disconnected(this);
        }
        currentServer = server == null ? null : new ServerConnection(this, server);
        if (server != null) {
            server.connected(this);
        }
    }

    public void setCustomChatCompletions(Collection<String> completions) {
        this.customChatCompletions = List.copyOf(completions);
    }

    public List<String> customChatCompletions() {
        return customChatCompletions;
    }
}
