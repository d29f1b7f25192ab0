/* Stand-in for PlaceholderAPI (not the real plugin): only what CoreChatX calls. */
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

/**
 * Stand-in for PlaceholderAPI: expands the placeholders it knows from the player.
 */
public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        // Only %player_name% is replaced here, unlike the real plugin.
        return text.replace("%player_name%", player.getName());
    }
}
