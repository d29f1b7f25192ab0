/*
 * Record bundling a message's rendered Component and plain text with the UUID sets for
 * notification and bypass targets, the activated custom pings and the shared chat item snapshots.
 * It holds data only, and the collections are stored exactly as passed in.
 */
package me.dalvovex.corechatx.paper.model;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.dalvovex.corechatx.common.network.ActivatedCustomPing;
import me.dalvovex.corechatx.paper.chatitem.ChatItemSnapshot;

import net.kyori.adventure.text.Component;

public record ProcessedMessage(
        Component component,
        String plainText,
        Set<UUID> notificationTargetIds,
        Set<UUID> bypassTargetIds,
        List<ActivatedCustomPing> activatedCustomPings,
        List<ChatItemSnapshot> sharedSnapshots
) {
}
