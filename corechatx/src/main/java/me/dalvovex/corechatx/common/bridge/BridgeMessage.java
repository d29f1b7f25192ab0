/*
 * Immutable record carrying one chat message, its sender, channel and creation time in
 * milliseconds to outbound bridges.
 */
package me.dalvovex.corechatx.common.bridge;

import java.util.UUID;

public record BridgeMessage(
    String sourceType,
    String sourceServer,
    String channelId,
    UUID senderId,
    String senderName,
    String rankPrefix,
    String plainText,
    long createdAtMillis
) {}
