package me.dalvovex.corechatx.common.moderation;

import java.util.UUID;

/**
 * One player's mute; expiresAt is epoch milliseconds, or null for a mute with no end.
 */
public record MuteRecord(
    UUID playerId,
    String reason,
    UUID actorId,
    long mutedAt,
    Long expiresAt
) {
}
