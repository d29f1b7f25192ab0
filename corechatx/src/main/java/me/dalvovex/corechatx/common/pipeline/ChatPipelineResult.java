package me.dalvovex.corechatx.common.pipeline;

import net.kyori.adventure.text.Component;

/**
 * The message as it stands after every step has run.
 */
public record ChatPipelineResult(Component message) {
}
