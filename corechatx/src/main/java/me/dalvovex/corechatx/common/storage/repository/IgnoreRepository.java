/*
 * Loads and saves the whole set of UUIDs that one player ignores.
 */
package me.dalvovex.corechatx.common.storage.repository;

import java.util.Set;
import java.util.UUID;

public interface IgnoreRepository {
    Set<UUID> loadIgnored(UUID playerId);
    void saveIgnored(UUID playerId, Set<UUID> ignoredIds);
}
