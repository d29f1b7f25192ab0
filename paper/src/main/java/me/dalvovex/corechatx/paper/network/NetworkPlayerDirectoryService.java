/*
 * Keeps an in-memory directory of players across the network, rebuilt from each directory packet
 * and looked up by UUID or by case-insensitive name. Both maps are filled together in update and
 * read under the same monitor, so a lookup never sees a half-rebuilt directory.
 */
package me.dalvovex.corechatx.paper.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.dalvovex.corechatx.common.network.NetworkPlayerDirectoryEntry;
import me.dalvovex.corechatx.common.network.NetworkPlayerDirectoryPacket;

public final class NetworkPlayerDirectoryService {

    private final Map<UUID, NetworkPlayerDirectoryEntry> playersById = new LinkedHashMap<>();
    /**
     * Keys are names lower-cased with Locale.ROOT, and findByName lower-cases the same way; when
     * two entries differ only in name case, the later one replaces the earlier here.
     */
    private final Map<String, NetworkPlayerDirectoryEntry> playersByLowerName = new LinkedHashMap<>();

    public synchronized void update(NetworkPlayerDirectoryPacket packet) {
        // Clearing first makes each packet a full replacement rather than a merge, so a null
        // packet or null player list leaves the directory empty.
        playersById.clear();
        playersByLowerName.clear();
        if (packet == null || packet.players() == null) {
            return;
        }
        for (NetworkPlayerDirectoryEntry entry : packet.players()) {
            // Entries without an id or a non-blank name are skipped; a repeated id keeps the later
            // entry.
            if (entry == null || entry.playerId() == null || entry.playerName() == null || entry.playerName().isBlank()) {
                continue;
            }
            playersById.put(entry.playerId(), entry);
            playersByLowerName.put(entry.playerName().toLowerCase(Locale.ROOT), entry);
        }
    }

    public synchronized Optional<NetworkPlayerDirectoryEntry> findById(UUID playerId) {
        return Optional.ofNullable(playersById.get(playerId));
    }

    public synchronized Optional<NetworkPlayerDirectoryEntry> findByName(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(playersByLowerName.get(playerName.toLowerCase(Locale.ROOT)));
    }

    /**
     * Names come from the id map and are sorted ignoring case; the stream's toList result is
     * unmodifiable.
     */
    public synchronized List<String> playerNames() {
        return playersById.values().stream()
                .map(NetworkPlayerDirectoryEntry::playerName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public synchronized Collection<NetworkPlayerDirectoryEntry> entries() {
        // Copies the values into a new mutable list, so sorting or later changes by the caller
        // leave the maps untouched.
        List<NetworkPlayerDirectoryEntry> entries = new ArrayList<>(playersById.values());
        entries.sort(Comparator.comparing(NetworkPlayerDirectoryEntry::playerName, String.CASE_INSENSITIVE_ORDER));
        return entries;
    }
}
