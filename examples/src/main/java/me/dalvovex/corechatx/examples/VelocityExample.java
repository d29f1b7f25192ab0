/*
 * Starts the Velocity plugin in one process with lobby and survival backends. It sends a network
 * chat and a private message from Alice's backend, answers the delivered private message from
 * Bob's backend, and prints each backend's decoded plugin messages. The order matters: players log
 * in after initialization and before the post-login event. The private message result can only be
 * built once the delivery to survival has been read back.
 */
package me.dalvovex.corechatx.examples;

import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import me.dalvovex.corechatx.common.network.ChatMessagePacket;
import me.dalvovex.corechatx.common.network.DecodedProxyMessage;
import me.dalvovex.corechatx.common.network.PluginMessageCodec;
import me.dalvovex.corechatx.common.network.PrivateMessagePacket;
import me.dalvovex.corechatx.common.network.PrivateMessageResultPacket;
import me.dalvovex.corechatx.common.network.ProxyMessageType;
import me.dalvovex.corechatx.velocity.bootstrap.CoreChatXVelocityPlugin;

import org.slf4j.LoggerFactory;

/**
 * Does the proxy's part for the Velocity plugin on the proxy stand-in: two backends with a player
 * each, real encoded messages from the backends, and what each backend received, decoded.
 */
public final class VelocityExample {

    public static void main(String[] args) throws Exception {
        ProxyServer proxy = new ProxyServer();
        RegisteredServer lobby = proxy.registerServer(new ServerInfo("lobby"));
        RegisteredServer survival = proxy.registerServer(new ServerInfo("survival"));
        CoreChatXVelocityPlugin plugin = new CoreChatXVelocityPlugin(
                proxy, LoggerFactory.getLogger("CoreChatX"), Files.createTempDirectory("corechatx-velocity"));
        // Initialization comes first, so the config is written and the channel registered before
        // any event is handled.
        plugin.onProxyInitialize(new ProxyInitializeEvent());

        Player alice = proxy.login(UUID.randomUUID(), "Alice", lobby);
        proxy.login(UUID.randomUUID(), "Bob", survival);
        // A single post-login event for both players sends the directory to both backends and sets
        // the chat completions.
        plugin.onPostLogin(new PostLoginEvent());

        // The channel from the default config the plugin just wrote.
        ChannelIdentifier channel = MinecraftChannelIdentifier.create("corechatx", "main");
        Instant now = Instant.now();
        // A null JSON field is accepted, and the proxy delivers this chat to survival rather than
        // back to lobby.
        plugin.onPluginMessage(new PluginMessageEvent(alice.getCurrentServer().orElseThrow(), channel,
                PluginMessageCodec.encodeChat(ProxyMessageType.NETWORK_CHAT_FORWARD, new ChatMessagePacket(
                        alice.getUniqueId(), "Alice", "lobby", "global", "Hello network", "default", "",
                        null, List.of(), List.of(), List.of(), List.of(), now))));
        UUID requestId = UUID.randomUUID();
        // The target is named Bob with no id, so the proxy resolves him and delivers the message
        // to survival.
        plugin.onPluginMessage(new PluginMessageEvent(alice.getCurrentServer().orElseThrow(), channel,
                PluginMessageCodec.encodePrivateMessage(ProxyMessageType.PM_REQUEST, new PrivateMessagePacket(
                        requestId, "lobby", alice.getUniqueId(), null, "Alice", "Bob", "Hi Bob", null, false, now))));
        // Relies on the private message being the last thing survival received.
        DecodedProxyMessage delivered = PluginMessageCodec.decode(survival.receivedPluginMessages().getLast());
        PrivateMessagePacket pm = delivered.privateMessagePacket();
        Player bob = proxy.getPlayer("Bob").orElseThrow();
        // The result copies the ids of the delivered packet and is sent from Bob's backend, from
        // where the proxy routes it back to lobby.
        plugin.onPluginMessage(new PluginMessageEvent(bob.getCurrentServer().orElseThrow(), channel,
                PluginMessageCodec.encodePrivateMessageResult(new PrivateMessageResultPacket(
                        pm.requestId(), pm.sourceServerId(), pm.senderId(), pm.targetId(), pm.targetName(),
                        pm.plainText(), true, null, Instant.now()))));

        // Prints, in arrival order, every payload each backend received, including the directory
        // sync from the post-login event.
        for (RegisteredServer server : List.of(lobby, survival)) {
            System.out.println("Backend " + server.getServerInfo().getName() + " received:");
            for (byte[] payload : server.receivedPluginMessages()) {
                System.out.println("  " + describe(PluginMessageCodec.decode(payload)));
            }
        }
        // Shows the completions that the directory gave Alice.
        System.out.println("Alice's chat completions: " + alice.customChatCompletions());
        plugin.onProxyShutdown(new ProxyShutdownEvent());
    }

    private static String describe(DecodedProxyMessage message) {
        // Only the types this example produces are described; any other type prints its name
        // followed by an empty description.
        return message.type() + " " + switch (message.type()) {
            case PLAYER_DIRECTORY_SYNC -> message.networkPlayerDirectoryPacket().players().stream()
                    .map(entry -> entry.playerName() + "@" + entry.serverId()).toList();
            case NETWORK_CHAT_DELIVER -> message.chatMessagePacket().senderName() + " from "
                    + message.chatMessagePacket().serverId() + ": " + message.chatMessagePacket().plainText();
            case PM_DELIVER_TO_TARGET -> message.privateMessagePacket().senderName() + " -> "
                    + message.privateMessagePacket().targetName() + ": " + message.privateMessagePacket().plainText();
            case PM_RESULT_TO_SOURCE -> "to " + message.privateMessageResultPacket().targetName() + " delivered="
                    + message.privateMessageResultPacket().delivered();
            default -> "";
        };
    }
}
