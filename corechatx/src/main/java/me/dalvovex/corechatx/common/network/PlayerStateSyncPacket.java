/*
 * Network form of one player's state: the PlayerSettingsRecord flags and locale flattened into
 * fields, plus source server, active channel, ignored player ids and update time.
 */
package me.dalvovex.corechatx.common.network;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record PlayerStateSyncPacket(
    UUID playerId,
    String sourceServerId,
    boolean pingSoundEnabled,
    boolean pingActionbarEnabled,
    boolean socialSpyEnabled,
    boolean pmEnabled,
    boolean mentionNotificationsEnabled,
    boolean staffChatEnabled,
    boolean chatBubblesEnabled,
    String localeTag,
    String activeChannelId,
    List<UUID> ignoredPlayerIds,
    Instant updatedAt
) {
}
