/*
 * Asks for a snapshot by id on behalf of a named player on a given server.
 */
package me.dalvovex.corechatx.common.network;

import java.util.UUID;

public record ChatItemSnapshotRequestPacket(
    UUID snapshotId,
    UUID requesterPlayerId,
    String requesterPlayerName,
    String requestServerId
) {
}
