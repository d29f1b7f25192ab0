/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Plugin-message channels: incoming messages go to the listeners registered on their channel.
 */
public final class Messenger {
    private final List<Registration> incoming = new CopyOnWriteArrayList<>();

    /**
     * Nothing is recorded here, while Bukkit keeps outgoing channels and checks them before a
     * plugin message is sent.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }

    public boolean isIncomingChannelRegistered(Plugin plugin, String channel) {
        return incoming.stream().anyMatch(registration -> registration.plugin() == plugin && registration.channel().equals(channel));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(registration -> registration.plugin() == plugin);
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration registration : incoming) {
            if (registration.channel().equals(channel)) {
                registration.listener().onPluginMessageReceived(channel, source, message);
            }
        }
    }

    private record Registration(Plugin plugin, String channel, PluginMessageListener listener) {
    }
}
