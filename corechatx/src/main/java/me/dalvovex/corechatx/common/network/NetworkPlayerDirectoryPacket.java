/*
 * List of network directory entries, stamped with the time it was generated.
 */
package me.dalvovex.corechatx.common.network;

import java.time.Instant;
import java.util.List;

public record NetworkPlayerDirectoryPacket(
    List<NetworkPlayerDirectoryEntry> players,
    Instant generatedAt
) {
}
