/*
 * Groups a player's settings record with their active channel id and ignored player ids.
 */
package me.dalvovex.corechatx.common.network;

import java.util.List;
import java.util.UUID;

import me.dalvovex.corechatx.common.model.PlayerSettingsRecord;

public record PlayerStateSyncSnapshot(
    PlayerSettingsRecord settings,
    String activeChannelId,
    List<UUID> ignoredPlayerIds
) {
}
