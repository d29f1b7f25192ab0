package me.dalvovex.corechatx.paper.bridge;

import java.util.Set;

/**
 * Takes one message from an external chat: where it came from, who wrote it, their rank prefix,
 * role colour and role ids, the channel it is routed to, and its text.
 */
@FunctionalInterface
public interface BridgeInboundHandler {
    /**
     * TelegramInboundBridge passes an empty rank prefix and role colour, and an empty set of role
     * ids.
     */
    void accept(String source, String senderName, String rankPrefix, String roleColor, Set<String> roleIds, String channelId, String message);
}
