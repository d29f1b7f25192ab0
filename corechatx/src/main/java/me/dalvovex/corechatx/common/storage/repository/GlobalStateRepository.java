package me.dalvovex.corechatx.common.storage.repository;

import me.dalvovex.corechatx.common.model.GlobalStateRecord;

/**
 * Stores the single global CoreChatX state record.
 */
public interface GlobalStateRepository {
    /**
     * Loads the current persisted global state record.
     */
    GlobalStateRecord load();

    /**
     * Persists the current global state record.
     */
    void save(GlobalStateRecord state);
}
