/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {
    /**
     * Starts false here, unlike Bukkit, where comment parsing defaults to true.
     */
    private boolean parseComments;

    public boolean parseComments() {
        return parseComments;
    }

    public YamlConfigurationOptions parseComments(boolean value) {
        this.parseComments = value;
        return this;
    }
}
