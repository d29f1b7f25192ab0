package me.dalvovex.corechatx.common.moderation;

/**
 * Whether a message may pass; reasonKey names the refusal when allowed is false.
 */
public record ModerationDecision(
    boolean allowed,
    String reasonKey
) {
}
