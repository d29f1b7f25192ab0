/*
 * Moderation contract covering checks of public and private messages against a pipeline context, a
 * global chat mute switch, and per-player mutes.
 */
package me.dalvovex.corechatx.common.moderation;

import java.util.UUID;

import me.dalvovex.corechatx.common.pipeline.ChatPipelineContext;

public interface ModerationService {
    ModerationDecision evaluatePublicMessage(ChatPipelineContext context);
    ModerationDecision evaluatePrivateMessage(ChatPipelineContext context);
    boolean isChatMuted();
    void setChatMuted(boolean muted);
    boolean isMuted(UUID playerId);
    /**
     * durationSeconds is a boxed Long, so the signature lets callers pass null.
     */
    void mute(UUID playerId, Long durationSeconds, String reason, UUID actorId, boolean silent);
    void unmute(UUID playerId);
}
