/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A backend server. A plugin message needs a connected player to carry it; what was carried is
 * kept, in order, for the caller to read.
 */
public final class RegisteredServer {
    private final ServerInfo serverInfo;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<byte[]> receivedPluginMessages = new CopyOnWriteArrayList<>();

    public RegisteredServer(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public Collection<Player> getPlayersConnected() {
        return List.copyOf(players);
    }

    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        if (players.isEmpty()) {
            return false;
        }
        // The channel is not recorded, though Velocity sends on it.
        receivedPluginMessages.add(data);
        return true;
    }

    public List<byte[]> receivedPluginMessages() {
        return receivedPluginMessages;
    }

    public void connected(Player player) {
        players.add(player);
    }

    public void disconnected(Player player) {
        players.remove(player);
    }
}
