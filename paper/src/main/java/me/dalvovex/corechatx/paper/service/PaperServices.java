package me.dalvovex.corechatx.paper.service;

import me.dalvovex.corechatx.paper.bridge.TelegramInboundBridge;
import me.dalvovex.corechatx.paper.network.NetworkPlayerDirectoryService;
import me.dalvovex.corechatx.paper.network.PaperNetworkBridge;
import me.dalvovex.corechatx.paper.network.PlayerStateSyncService;

/**
 * The services CoreChatX builds at enable; bridgeServerId is the deployment's server id.
 */
public record PaperServices(
        PaperNetworkBridge networkBridge,
        String bridgeServerId,
        ChannelService channelService,
        NetworkPlayerDirectoryService playerDirectory,
        PlayerStateSyncService playerStateSync,
        InteractiveKeywordService keywords,
        PaperChatBubbleService chatBubbles,
        TelegramInboundBridge telegramBridge
) {
}
