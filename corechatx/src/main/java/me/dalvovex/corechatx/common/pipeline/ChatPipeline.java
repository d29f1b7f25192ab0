/*
 * Runs a chat pipeline over a context and returns its result.
 */
package me.dalvovex.corechatx.common.pipeline;

public interface ChatPipeline {
    ChatPipelineResult execute(ChatPipelineContext context);
}
