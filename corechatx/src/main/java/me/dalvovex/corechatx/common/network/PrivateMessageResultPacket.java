package me.dalvovex.corechatx.common.network;

import java.time.Instant;
import java.util.UUID;

/**
 * Outcome of a private message, returned to the source server; reasonKey names the failure when
 * delivered is false.
 */
public record PrivateMessageResultPacket(
    UUID requestId,
    String sourceServerId,
    UUID senderId,
    UUID targetId,
    String targetName,
    String plainText,
    boolean delivered,
    String reasonKey,
    Instant sentAt
) {
}
