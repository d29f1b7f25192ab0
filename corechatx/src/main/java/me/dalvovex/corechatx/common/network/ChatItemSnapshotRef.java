/*
 * Snapshot metadata without the compressed bytes; ChatMessagePacket carries a list of these
 * alongside the message.
 */
package me.dalvovex.corechatx.common.network;

import java.time.Instant;
import java.util.UUID;

public record ChatItemSnapshotRef(
    UUID id,
    UUID ownerId,
    String ownerName,
    String type,
    String title,
    int size,
    Instant createdAt,
    Instant expiresAt
) {
}
