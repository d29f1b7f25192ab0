/*
 * One chat message as sent across the network: sender, origin server, channel, plain and
 * pre-rendered JSON text, notification and bypass targets, custom pings, snapshot refs and send
 * time.
 */
package me.dalvovex.corechatx.common.network;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record ChatMessagePacket(
    UUID senderId,
    String senderName,
    String serverId,
    String channelId,
    String plainText,
    String primaryGroup,
    String rankPrefixTemplate,
    String renderedJson,
    List<UUID> notificationTargetIds,
    List<UUID> bypassTargetIds,
    List<ActivatedCustomPing> activatedCustomPings,
    List<ChatItemSnapshotRef> snapshotRefs,
    Instant sentAt
) {
}
