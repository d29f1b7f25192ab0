package me.dalvovex.corechatx.common.pipeline;

import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * Mutable state of one chat message while it passes through the pipeline; a step may replace the
 * message.
 */
public final class ChatPipelineContext {
    /**
     * Sender and channel are fixed for the whole run; only the message can change between steps.
     */
    private final UUID senderId;
    private final String channelId;
    private Component message;

    public ChatPipelineContext(UUID senderId, String channelId, Component message) {
        this.senderId = senderId;
        this.channelId = channelId;
        this.message = message;
    }

    public UUID senderId() {
        return senderId;
    }

    public String channelId() {
        return channelId;
    }

    public Component message() {
        return message;
    }

    /**
     * Replaces the message for every later step and for the pipeline's result.
     */
    public void message(Component message) {
        this.message = message;
    }
}
