/* Stand-in for PlaceholderAPI (not the real plugin): only what CoreChatX calls. */
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin a server enables so that others see PlaceholderAPI as present.
 */
public final class PlaceholderAPIPlugin extends JavaPlugin {

    @Override
    public String getName() {
        return "PlaceholderAPI";
    }
}
