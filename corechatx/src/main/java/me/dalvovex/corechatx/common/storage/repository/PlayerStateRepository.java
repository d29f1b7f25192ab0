/*
 * Loads and saves per-player settings records; the default methods build on load.
 */
package me.dalvovex.corechatx.common.storage.repository;

import java.util.Optional;
import java.util.UUID;

import me.dalvovex.corechatx.common.model.PlayerSettingsRecord;

public interface PlayerStateRepository {
    PlayerSettingsRecord load(UUID playerId);

    void save(PlayerSettingsRecord record);

    /**
     * A null from load becomes an empty Optional here.
     */
    default Optional<PlayerSettingsRecord> find(UUID playerId) {
        return Optional.ofNullable(load(playerId));
    }

    default PlayerSettingsRecord loadOrCreate(UUID playerId) {
        return load(playerId);
    }
}
