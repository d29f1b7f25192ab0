/*
 * One private message sent across servers, with a request id, both players' ids and names, plain
 * and rendered text, a sender bypass flag and send time.
 */
package me.dalvovex.corechatx.common.network;

import java.time.Instant;
import java.util.UUID;

public record PrivateMessagePacket(
    UUID requestId,
    String sourceServerId,
    UUID senderId,
    UUID targetId,
    String senderName,
    String targetName,
    String plainText,
    String renderedJson,
    boolean senderBypass,
    Instant sentAt
) {
}
