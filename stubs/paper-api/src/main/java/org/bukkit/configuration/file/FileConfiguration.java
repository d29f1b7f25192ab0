/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    public void setDefaults(ConfigurationSection defaults) {
        // Null is accepted here; Bukkit rejects null defaults.
        this.defaults = defaults;
    }
}
