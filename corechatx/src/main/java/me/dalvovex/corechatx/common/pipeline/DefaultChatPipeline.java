/*
 * Runs each step in list order on one shared mutable context, so a later step sees any message an
 * earlier step replaced; the result carries the final message.
 */
package me.dalvovex.corechatx.common.pipeline;

import java.util.List;

/**
 * Applies its steps in list order to the shared context.
 */
public final class DefaultChatPipeline implements ChatPipeline {
    private final List<ChatPipelineStep> steps;

    public DefaultChatPipeline(List<ChatPipelineStep> steps) {
        this.steps = List.copyOf(steps);
    }

    @Override
    public ChatPipelineResult execute(ChatPipelineContext context) {
        for (ChatPipelineStep step : steps) {
            step.apply(context);
        }
        return new ChatPipelineResult(context.message());
    }
}
