package me.dalvovex.corechatx.paper.hook;

import me.clip.placeholderapi.PlaceholderAPI;
import me.dalvovex.corechatx.paper.CoreChatX;

import org.bukkit.entity.Player;

/**
 * Optional plugins CoreChatX works with when the server has them enabled.
 */
public final class PaperHooks {
    private final CoreChatX plugin;

    public PaperHooks(CoreChatX plugin) {
        this.plugin = plugin;
    }

    /**
     * PlaceholderAPI placeholders expanded for the player, or the text unchanged without it.
     */
    public String applyPlaceholders(Player player, String text) {
        // Checked on every call, so PlaceholderAPI is used only while it is enabled. Its class is
        // touched only after this check passes.
        if (!plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
