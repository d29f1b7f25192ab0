/*
 * One directory row mapping a player id and name to a server id.
 */
package me.dalvovex.corechatx.common.network;

import java.util.UUID;

public record NetworkPlayerDirectoryEntry(
    UUID playerId,
    String playerName,
    String serverId
) {
}
