/*
 * Plain record holding an interactive keyword's id, enabled flag, tokens, renderer name,
 * PlaceholderAPI flag, permission, and enabled and disabled channel sets.
 */
package me.dalvovex.corechatx.paper.model;

import java.util.List;
import java.util.Set;

public record InteractiveKeywordDefinition(
        String id,
        boolean enabled,
        List<String> tokens,
        String renderer,
        boolean allowPlaceholderApi,
        String permission,
        Set<String> enabledChannels,
        Set<String> disabledChannels
) {
}
