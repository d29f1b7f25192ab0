/*
 * Exchanges CoreChatX packets with the proxy over the plugin-message channel named in the
 * deployment settings. availability() decides from config and the online player count whether
 * anything can be sent. publishPlayerStateSync encodes outgoing state with PluginMessageCodec.
 * onPluginMessageReceived decodes incoming bytes and hands directory and state packets to the
 * player-directory and state-sync services. start must follow config loading, and stop undoes the
 * incoming registration.
 */
package me.dalvovex.corechatx.paper.network;

import java.util.Iterator;

import me.dalvovex.corechatx.common.config.DeploymentSettings;
import me.dalvovex.corechatx.common.network.DecodedProxyMessage;
import me.dalvovex.corechatx.common.network.NetworkAvailability;
import me.dalvovex.corechatx.common.network.PlayerStateSyncPacket;
import me.dalvovex.corechatx.common.network.PluginMessageCodec;
import me.dalvovex.corechatx.common.network.ProxyMessageType;
import me.dalvovex.corechatx.common.validation.NetworkChannelValidator;
import me.dalvovex.corechatx.paper.CoreChatX;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The link to the proxy over the plugin-message channel deployment.network-channel. Plugin
 * messages need an online player to carry them, so sending picks any online player.
 */
public final class PaperNetworkBridge implements PluginMessageListener {
    private final CoreChatX plugin;

    public PaperNetworkBridge(CoreChatX plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers the channel both ways when the deployment allows network features and the channel
     * is valid.
     */
    public void start() {
        // The check runs once, at enable; nothing here re-runs start when availability later
        // changes.
        if (!availability().transportConfigured()) {
            return;
        }
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, channel());
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, channel(), this);
    }

    public void stop() {
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin);
    }

    public NetworkAvailability availability() {
        DeploymentSettings deployment = plugin.configs().deployment();
        // Checks run in order: config first, then the channel name, then carriers. For example,
        // PROXY mode with a valid channel on an empty server gives NO_PACKET_CARRIER.
        if (!deployment.networkFeaturesAllowed()) {
            return NetworkAvailability.DISABLED_BY_CONFIG;
        }
        if (!NetworkChannelValidator.isValid(deployment.networkChannel())) {
            return NetworkAvailability.INVALID_CHANNEL;
        }
        return plugin.getServer().getOnlinePlayers().isEmpty()
                ? NetworkAvailability.NO_PACKET_CARRIER
                : NetworkAvailability.AVAILABLE;
    }

    /**
     * Sends the state to the proxy as PLAYER_STATE_SYNC_FORWARD; false when nothing can carry it.
     */
    public boolean publishPlayerStateSync(PlayerStateSyncPacket packet) {
        Iterator<? extends Player> carriers = plugin.getServer().getOnlinePlayers().iterator();
        // hasNext is checked as well, because the iterator and availability() read the online
        // player list separately.
        if (availability() != NetworkAvailability.AVAILABLE || !carriers.hasNext()) {
            return false;
        }
        // The first player the iterator yields carries the message.
        carriers.next().sendPluginMessage(plugin, channel(),
                PluginMessageCodec.encodePlayerStateSync(ProxyMessageType.PLAYER_STATE_SYNC_FORWARD, packet));
        return true;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages on other channels registered by this plugin are ignored.
        if (!channel().equals(channel)) {
            return;
        }
        try {
            // Only IllegalStateException is caught: such a message is logged and dropped, while
            // any other exception leaves this method.
            DecodedProxyMessage decoded = PluginMessageCodec.decode(message);
            switch (decoded.type()) {
                case PLAYER_DIRECTORY_SYNC -> plugin.services().playerDirectory().update(decoded.networkPlayerDirectoryPacket());
                case PLAYER_STATE_SYNC_DELIVER -> plugin.services().playerStateSync().applyRemoteSync(decoded.playerStateSyncPacket());
                // The other message types are for features this server does not run.
                default -> {
                }
            }
        } catch (IllegalStateException exception) {
            plugin.getLogger().warning("Could not read CoreChatX proxy message: " + exception.getMessage());
        }
    }

    /**
     * Read from the live configs on every call rather than cached.
     */
    private String channel() {
        return plugin.configs().deployment().networkChannel();
    }
}
