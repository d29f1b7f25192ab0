/*
 * Reply telling a requesting player that a chat item snapshot could not be provided, with a
 * reason.
 */
package me.dalvovex.corechatx.common.network;

import java.util.UUID;

public record ChatItemSnapshotMissingPacket(
    UUID snapshotId,
    UUID requesterPlayerId,
    String reason
) {
}
