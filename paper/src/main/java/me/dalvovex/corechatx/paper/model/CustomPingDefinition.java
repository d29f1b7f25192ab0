/*
 * Plain record holding a custom ping's key, trigger, use and receive permissions, Discord role
 * ids, bypass flag and token format.
 */
package me.dalvovex.corechatx.paper.model;

import java.util.Set;

public record CustomPingDefinition(
        String key,
        String trigger,
        String usePermission,
        String receivePermission,
        Set<String> discordRoleIds,
        boolean bypassToggle,
        String tokenFormat
) {
}
