/*
 * One pipeline step that acts on a shared chat pipeline context.
 */
package me.dalvovex.corechatx.common.pipeline;

public interface ChatPipelineStep {
    void apply(ChatPipelineContext context);
}
