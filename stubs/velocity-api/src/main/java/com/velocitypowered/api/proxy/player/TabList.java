/* Stand-in for the Velocity proxy API (not the real Velocity): only what CoreChatX calls. */
package com.velocitypowered.api.proxy.player;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TabList {
    private final Map<UUID, TabListEntry> entries = new ConcurrentHashMap<>();

    public boolean containsEntry(UUID id) {
        return entries.containsKey(id);
    }

    public void addEntry(TabListEntry entry) {
        // This stub does not check that the entry's tabList is this list, which Velocity requires.
        entries.put(entry.profile().id(), entry);
    }

    public Optional<TabListEntry> removeEntry(UUID id) {
        return Optional.ofNullable(entries.remove(id));
    }

    public List<TabListEntry> getEntries() {
        return List.copyOf(entries.values());
    }
}
