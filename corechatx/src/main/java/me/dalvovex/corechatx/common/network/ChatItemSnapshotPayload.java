/*
 * Full chat item snapshot for network transfer: the same metadata as ChatItemSnapshotRef plus
 * compressed item bytes, their uncompressed length and the originating server id.
 */
package me.dalvovex.corechatx.common.network;

import java.time.Instant;
import java.util.UUID;

public record ChatItemSnapshotPayload(
    UUID id,
    UUID ownerId,
    String ownerName,
    String type,
    String title,
    int size,
    Instant createdAt,
    Instant expiresAt,
    byte[] compressedPayload,
    int uncompressedLength,
    String sourceServerId
) {
}
