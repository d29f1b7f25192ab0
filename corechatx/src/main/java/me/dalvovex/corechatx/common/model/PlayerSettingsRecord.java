/*
 * Immutable per-player preferences keyed by player UUID: ping, mention, social spy, private
 * message, staff chat and chat bubble toggles plus a locale tag.
 */
package me.dalvovex.corechatx.common.model;

import java.util.UUID;

public record PlayerSettingsRecord(
    UUID playerId,
    boolean pingSoundEnabled,
    boolean pingActionbarEnabled,
    boolean socialSpyEnabled,
    boolean pmEnabled,
    boolean mentionNotificationsEnabled,
    boolean staffChatEnabled,
    boolean chatBubblesEnabled,
    String localeTag
) {
}
