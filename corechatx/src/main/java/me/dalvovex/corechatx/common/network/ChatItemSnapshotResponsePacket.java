/*
 * Answers a snapshot request by pairing the requesting player's id with the full snapshot payload.
 */
package me.dalvovex.corechatx.common.network;

import java.util.UUID;

public record ChatItemSnapshotResponsePacket(
    UUID requesterPlayerId,
    ChatItemSnapshotPayload snapshot
) {
}
