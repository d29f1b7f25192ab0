/*
 * Adapts the common chat pipeline for Paper by holding one DefaultChatPipeline and passing each
 * execution context to it unchanged, then returning its result as is.
 */
package me.dalvovex.corechatx.paper.pipeline;

import java.util.List;

import me.dalvovex.corechatx.common.pipeline.ChatPipeline;
import me.dalvovex.corechatx.common.pipeline.ChatPipelineContext;
import me.dalvovex.corechatx.common.pipeline.ChatPipelineResult;
import me.dalvovex.corechatx.common.pipeline.ChatPipelineStep;
import me.dalvovex.corechatx.common.pipeline.DefaultChatPipeline;

/**
 * Legacy Paper-facing wrapper that delegates to {@link DefaultChatPipeline}.
 */
public final class LegacyPaperChatPipeline implements ChatPipeline {

    private final DefaultChatPipeline delegate;

    public LegacyPaperChatPipeline(List<ChatPipelineStep> steps) {
        // The delegate is built once from the given step list, and every later execute call goes
        // to this same instance.
        this.delegate = new DefaultChatPipeline(steps);
    }

    @Override
    public ChatPipelineResult execute(ChatPipelineContext context) {
        return delegate.execute(context);
    }
}
