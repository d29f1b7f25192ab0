/*
 * Mute storage: finds a mute still active at a given time, saves a mute record, or clears a
 * player's mute.
 */
package me.dalvovex.corechatx.common.storage.repository;

import java.util.Optional;
import java.util.UUID;

import me.dalvovex.corechatx.common.moderation.MuteRecord;

public interface MuteRepository {
    Optional<MuteRecord> findActiveMute(UUID playerId, long now);
    void saveMute(MuteRecord record);
    void clearMute(UUID playerId);
}
