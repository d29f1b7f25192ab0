package me.dalvovex.corechatx.paper.bridge;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads the inbound routes of telegram.yml: telegram.inbound.routes maps "chat id" or
 * "chat id:topic id" to a channel id.
 */
final class TelegramBridgeConfig {

    private TelegramBridgeConfig() {
    }

    /**
     * The topic's route wins over its chat's route; no route gives null.
     */
    static String resolveInboundChannel(FileConfiguration telegram, TelegramRouteKey routeKey) {
        // Without a routes section, every message resolves to null and is dropped.
        ConfigurationSection routes = telegram.getConfigurationSection("telegram.inbound.routes");
        if (routes == null) {
            return null;
        }
        // Example: a message in topic 7 of chat -1001 checks "-1001:7" first, then "-1001".
        String topicRoute = routes.getString(routeKey.topicKey(), null);
        return topicRoute != null ? topicRoute : routes.getString(routeKey.chatKey(), null);
    }
}
