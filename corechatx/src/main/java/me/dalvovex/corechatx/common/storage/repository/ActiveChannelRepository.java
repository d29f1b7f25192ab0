/*
 * Loads and saves the key of a player's active chat channel, by player UUID.
 */
package me.dalvovex.corechatx.common.storage.repository;

import java.util.UUID;

public interface ActiveChannelRepository {
    String loadActiveChannel(UUID playerId);
    void saveActiveChannel(UUID playerId, String channelKey);
}
