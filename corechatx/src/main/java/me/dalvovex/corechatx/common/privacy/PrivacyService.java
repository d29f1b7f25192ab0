package me.dalvovex.corechatx.common.privacy;

import java.util.Set;
import java.util.UUID;

/**
 * Contract for private-message privacy semantics.
 *
 * <p>This interface owns two related concerns:</p>
 * <ul>
 *     <li>directional ignore relations between players</li>
 *     <li>per-player enablement of private messaging</li>
 * </ul>
 */
public interface PrivacyService {
    /**
     * Returns whether one player ignores another.
     */
    boolean isIgnoring(UUID owner, UUID target);

    /**
     * Returns the current ignore list for one player.
     */
    Set<UUID> ignoredPlayers(UUID owner);

    /**
     * Adds one ignore relation.
     */
    void addIgnore(UUID owner, UUID target);

    /**
     * Removes one ignore relation.
     */
    void removeIgnore(UUID owner, UUID target);

    /**
     * Returns whether one player currently accepts private messages.
     */
    boolean isPmEnabled(UUID player);

    /**
     * Updates private-message enablement for one player.
     */
    void setPmEnabled(UUID player, boolean enabled);
}
